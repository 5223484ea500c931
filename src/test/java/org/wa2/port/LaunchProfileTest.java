/*
 * Checks that LaunchProfile records survive encode and decode, that damaged or unknown bytes are
 * refused with exact messages, and that older version layouts still decode under their own rules.
 * Byte 4 holds the version and the last four bytes a CRC32. Tests that edit a record therefore
 * reseal it before decoding, so the version or field rules fail rather than the checksum.
 */
package org.wa2.port;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.zip.CRC32;

import org.junit.Test;

public class LaunchProfileTest {
    /** Bytes with the checksum made good again after an edit. */
    private static byte[] sealed(byte[] bytes) {
        CRC32 crc = new CRC32();
        crc.update(bytes, 0, bytes.length - 4);
        // Writes the checksum low byte first: step i shifts the value right by 8·i bits and the
        // cast keeps bits 0–7, so byte i holds bits 8i to 8i+7.
        for (int i = 0; i < 4; i++) bytes[bytes.length - 4 + i] = (byte) (crc.getValue() >> (i * 8));
        return bytes;
    }

    private static void refused(String message, byte[] bytes) {
        try {
            LaunchProfile.decode(bytes);
            fail("Decoded " + message);
        } catch (IOException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void profilesRoundTripAndDamageIsRefused() throws IOException {
        LaunchProfile profile = new LaunchProfile(LaunchProfile.TEST_MODE | LaunchProfile.HIDE_MENU,
                LaunchProfile.UKRAINIAN, "content://captions/sub.yaml");
        byte[] bytes = profile.encode();
        assertEquals(profile, LaunchProfile.decode(bytes));
        assertFalse(LaunchProfile.needsUpgrade(bytes));
        assertArrayEquals(new String[] {"--test-mode", "--no-chinese-subtitles", "--language", "uk-UA"},
                profile.gameArguments());
        // Flipping one bit without resealing leaves the stored CRC stale, so decode reports
        // damage.
        bytes[12] ^= 1;
        refused("Damaged launcher configuration", bytes);
        // Fifteen zero bytes are refused as unsupported rather than as damaged.
        refused("Unsupported launcher configuration", new byte[15]);
    }

    @Test
    public void olderVersionsDecodeWithinTheirOwnRules() throws IOException {
        byte[] first = sealed(new byte[] {'W', 'A', 'L', 'S', 1, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        LaunchProfile legacy = LaunchProfile.decode(first);
        assertEquals(LaunchProfile.FPS | LaunchProfile.LONG_PRESS | LaunchProfile.CHINESE_SUBTITLES, legacy.flags);
        assertTrue(LaunchProfile.needsUpgrade(first));

        byte[] hidden = new LaunchProfile(LaunchProfile.HIDE_MENU).encode();
        // Setting the version byte to 5 on a record that sets HIDE_MENU is refused as unknown
        // fields once resealed.
        hidden[4] = 5;
        refused("Unknown launcher fields", sealed(hidden));
        byte[] ukrainian = new LaunchProfile(0, LaunchProfile.UKRAINIAN, "").encode();
        ukrainian[4] = 7;
        refused("Invalid language configuration fields", sealed(ukrainian));
        byte[] english = new LaunchProfile(0, LaunchProfile.ENGLISH, "").encode();
        // The same version 7 accepts English, so its language check depends on which language is
        // stored.
        english[4] = 7;
        assertEquals(LaunchProfile.ENGLISH, LaunchProfile.decode(sealed(english)).language);

        // Version 2: script and font names at 12, checked and dropped.
        byte[] second = sealed(new byte[] {'W', 'A', 'L', 'S', 2, 1, 0, 0, 5, 0, 0, 0, 'a', '.', 'p', 'a', 'k',
                0, 0, 0, 0});
        assertEquals(new LaunchProfile(LaunchProfile.FPS, LaunchProfile.CHINESE, ""), LaunchProfile.decode(second));
        second[12] = '.';
        refused("Invalid legacy PAK filename", sealed(second));
    }
}
