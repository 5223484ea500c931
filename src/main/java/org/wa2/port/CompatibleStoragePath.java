/*
 * Checks relative save and configuration paths against a fixed list of allowed names, ignoring
 * case and an optional "test-mode/" prefix, and splits accepted paths into segments that keep
 * their original case. A directory must be one of the listed Documents/Leaf folders. A file must
 * have a known name and sit either at the root or directly inside one of three game folders.
 */
package org.wa2.port;

import java.io.IOException;
import java.util.Locale;

final class CompatibleStoragePath {
    static boolean valid(String name, boolean directory) {
        if (name == null || name.length() > 160 || name.indexOf('\\') >= 0
                || name.indexOf('\0') >= 0 || name.startsWith("/")
                || name.endsWith("/") || name.contains("//")) {
            return false;
        }
        name = name.toLowerCase(Locale.ROOT);
        // "test-mode" on its own is valid only as a directory. Removing the prefix lets one list
        // serve both trees, and an empty remainder means the root.
        if (name.equals("test-mode")) return directory;
        if (name.startsWith("test-mode/")) name = name.substring(10);
        if (directory) {
            return name.isEmpty() || name.equals("documents")
                    || name.equals("documents/leaf")
                    || name.equals("documents/leaf/white album2")
                    || name.equals("documents/leaf/white album2 -closing chapter-")
                    || name.equals("documents/leaf/white album2 -introductory chapter-");
        }
        int separator = name.lastIndexOf('/');
        String file = separator < 0 ? name : name.substring(separator + 1);
        String parent = separator < 0 ? "" : name.substring(0, separator);
        if (!parent.isEmpty() && !parent.equals("documents/leaf/white album2")
                && !parent.equals("documents/leaf/white album2 -closing chapter-")
                && !parent.equals("documents/leaf/white album2 -introductory chapter-")) {
            return false;
        }
        // A save slot is "save_" plus two digits plus ".sav", 11 characters as in "save_07.sav".
        // The "< 128" checks reject non-ASCII digits that Character.isDigit accepts.
        return file.equals("sys.sav") || file.equals("system.ini")
                || file.equals("d3d.ini") || file.equals("default.ini")
                || file.equals("save_q.sav")
                || file.length() == 11 && file.startsWith("save_")
                && file.endsWith(".sav") && Character.isDigit(file.charAt(5))
                && file.charAt(5) < 128 && Character.isDigit(file.charAt(6))
                && file.charAt(6) < 128;
    }

    static String[] parts(String name, boolean directory) throws IOException {
        if (!valid(name, directory)) {
            throw new IOException("Unsupported selected-directory save/configuration path: " + name);
        }
        // Splits the caller's name rather than the lowercased copy, so each segment keeps its
        // case; the empty root directory gives no segments.
        return name.isEmpty() ? new String[0] : name.split("/");
    }

    private CompatibleStoragePath() {}
}
