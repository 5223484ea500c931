/*
 * Accepts exactly four case-sensitive paths, SYSTEM.ini and D3D.ini bare or under the WHITE ALBUM2
 * documents directory, and returns their '/' components.
 */
package org.wa2.port;

import java.io.IOException;

/** Accepts only the original settings file paths. */
final class LegacySettingsPath {
    private LegacySettingsPath() {}

    static String[] parts(String relative) throws IOException {
        if (!"SYSTEM.ini".equals(relative) && !"D3D.ini".equals(relative)
                && !"Documents/Leaf/WHITE ALBUM2/SYSTEM.ini".equals(relative)
                && !"Documents/Leaf/WHITE ALBUM2/D3D.ini".equals(relative)) {
            throw new IOException("Invalid original settings path");
        }
        // "D3D.ini" gives one part; the longer forms give four.
        return relative.split("/");
    }
}
