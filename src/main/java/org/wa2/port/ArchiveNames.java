/*
 * Turns PAK archive names into lowercase keys and maps each key to one handle. add, get and find
 * all pass the name through key first, so they agree on one spelling: "IC/Bgm.PAK" and
 * "ic/bgm.pak" both become "ic/bgm.pak".
 */
package org.wa2.port;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Case-insensitive registry of PAK archive names; nested names are only accepted under IC/.
 */
final class ArchiveNames<T> {
    private final Map<String, T> files = new HashMap<>();

    private static String key(String name) throws IOException {
        String directory = "";
        // The 5 to 128 bound covers the whole name including any prefix; five is the length of the
        // shortest form, "x.pak".
        if (name == null || name.length() < 5 || name.length() > 128) {
            throw new IOException("Invalid resource archive name");
        }
        // A slash is allowed only as part of a leading "IC/" in any case. The character check
        // below rejects any further slash, so only one level of nesting passes.
        if (name.indexOf('/') >= 0) {
            if (!name.regionMatches(true, 0, "IC/", 0, 3)) {
                throw new IOException("Unknown resource chapter directory");
            }
            name = name.substring(3);
            directory = "ic/";
        }
        // Checked again because stripping the prefix can leave a name that is too short, as
        // "IC/a.p" leaves "a.p".
        if (name.length() < 5) {
            throw new IOException("Expected a PAK filename");
        }
        for (int index = 0; index < name.length(); index++) {
            char value = name.charAt(index);
            if ((value < 'A' || value > 'Z') && (value < 'a' || value > 'z')
                    && (value < '0' || value > '9')
                    && value != '_' && value != '-' && value != '.') {
                throw new IOException("Resource archive name must be a filename");
            }
        }
        name = name.toLowerCase(Locale.ROOT);
        if (name.startsWith(".") || !name.endsWith(".pak")) {
            throw new IOException("Expected a PAK filename");
        }
        return directory + name;
    }

    void add(String name, T file) throws IOException {
        String lookup = key(name);
        if (file == null) {
            throw new IOException("Missing resource handle");
        }
        // putIfAbsent keeps the first handle, so a second name that maps to the same key fails
        // instead of replacing it.
        if (files.putIfAbsent(lookup, file) != null) {
            throw new IOException("Ambiguous resource archive name: " + name);
        }
    }

    T get(String name) throws IOException {
        T file = files.get(key(name));
        if (file == null) {
            throw new IOException("Resource archive is missing: " + name);
        }
        return file;
    }

    /**
     * Unlike get, returns null when the name is absent, but invalid names still throw.
     */
    T find(String name) throws IOException {
        return files.get(key(name));
    }

    int size() {
        return files.size();
    }

    /**
     * Returns the lowercase keys in sorted order, not the names as they were added.
     */
    String[] names() {
        String[] result = files.keySet().toArray(new String[0]);
        Arrays.sort(result);
        return result;
    }
}
