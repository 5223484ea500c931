/*
 * Checks that a path names one of the game's manual save files, either bare or under one of three
 * fixed document directories, and splits valid paths on '/'.
 */
package org.wa2.port;

import java.io.IOException;
import java.util.Locale;

/** Validates original manual save paths. */
final class LegacySavePath {
    /**
     * The empty first entry is the bare-file case; the loop in valid skips it and checks only the
     * three directory prefixes.
     */
    static final String[] DIRECTORIES = {
            "",
            "Documents/Leaf/WHITE ALBUM2/",
            "Documents/Leaf/WHITE ALBUM2 -closing chapter-/",
            "Documents/Leaf/WHITE ALBUM2 -introductory chapter-/"};

    private LegacySavePath() {}

    static boolean valid(String path) {
        if (path == null || path.length() > 128) return false;
        // A path with a slash must start with a listed directory; the prefix is removed and only
        // the rest is checked as a file name, so any deeper slash fails the name check.
        if (path.indexOf('/') >= 0) {
            boolean allowedDirectory = false;
            for (int i = 1; i < DIRECTORIES.length; i++) {
                if (path.startsWith(DIRECTORIES[i])) {
                    path = path.substring(DIRECTORIES[i].length());
                    allowedDirectory = true;
                    break;
                }
            }
            if (!allowedDirectory) return false;
        }
        path = path.toLowerCase(Locale.ROOT);
        if ("save_q.sav".equals(path)) return true;
        // Example: "SAVE_07.SAV" lowercases to "save_07.sav", 11 chars with digits at index 5 and
        // 6, so it is accepted; "save_7.sav" has 10 chars and is rejected.
        return path.length() == 11 && path.startsWith("save_") && path.endsWith(".sav")
                && path.charAt(5) >= '0' && path.charAt(5) <= '9'
                && path.charAt(6) >= '0' && path.charAt(6) <= '9';
    }

    static String[] parts(String path) throws IOException {
        if (!valid(path)) throw new IOException("Invalid original manual-save path");
        // Splits the path as the caller gave it, case kept: "Documents/Leaf/WHITE
        // ALBUM2/save_01.sav" gives 4 parts.
        return path.split("/");
    }
}
