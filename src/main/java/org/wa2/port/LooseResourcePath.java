/*
 * Validates a relative '/'-separated resource path and returns its components; fold lowercases
 * only ASCII A to Z so paths can be compared without case.
 */
package org.wa2.port;

import java.io.IOException;

/** Validates and case-folds loose resource paths. */
final class LooseResourcePath {
    private LooseResourcePath() {}

    static String[] parts(String path, boolean allowDirectory) throws IOException {
        if (path == null || path.length() > 1024) {
            throw new IOException("Invalid loose resource path");
        }
        // An empty path means the directory root when allowDirectory is set, giving zero
        // components.
        if (path.isEmpty()) {
            if (allowDirectory) return new String[0];
            throw new IOException("Missing loose resource filename");
        }
        // Limit -1 keeps trailing empty strings, so "a/" and "a//b" yield empty components that
        // the loop rejects.
        String[] parts = path.split("/", -1);
        if (parts.length > 8) throw new IOException("Loose resource path is too deep");
        for (String part : parts) {
            // Rejects "." and "..", components over 255 chars, and names ending in a dot or space.
            if (part.isEmpty() || part.equals(".") || part.equals("..")
                    || part.length() > 255 || part.endsWith(".") || part.endsWith(" ")) {
                throw new IOException("Invalid loose resource path component");
            }
            for (int i = 0; i < part.length(); i++) {
                char value = part.charAt(i);
                // Rejects control characters, DEL, and each of \ : < > " | ? *.
                if (value < 0x20 || value == 0x7f || "\\:<>\"|?*".indexOf(value) >= 0) {
                    throw new IOException("Invalid loose resource path character");
                }
            }
        }
        return parts;
    }

    /**
     * Only ASCII letters change, whatever the default locale: "Data/BGM.PAK" becomes
     * "data/bgm.pak", while non-ASCII characters are copied unchanged.
     */
    static String fold(String value) {
        StringBuilder result = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char v = value.charAt(i);
            if (v >= 'A' && v <= 'Z') v += 'a' - 'A';
            result.append(v);
        }
        return result.toString();
    }
}
