package org.wa2.port;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import java.util.zip.CRC32;

final class LaunchProfile {
    /**
     * Bit flags combined in flags; the constructor rejects any bit outside these five (mask 31).
     */
    static final int FPS = 1;
    static final int LONG_PRESS = 2;
    static final int TEST_MODE = 4;
    static final int CHINESE_SUBTITLES = 8;
    static final int HIDE_MENU = 16;

    /**
     * Language codes, stored as one byte in the record; the constructor rejects any other value.
     */
    static final int CHINESE = 0;
    static final int JAPANESE = 1;
    static final int ENGLISH = 2;
    static final int UKRAINIAN = 3;

    private static final int VERSION = 8;
    /**
     * Size of the largest accepted record, a version 3 layout: 16 header bytes, 128-byte script
     * and font names, a 4096-byte URI and a 4-byte CRC, so 16+128+128+4096+4 = 4372.
     */
    static final int MAX_BYTES = 4372;

    final int flags;
    final int language;
    /**
     * Never null: either empty or a URI that passed subtitleUri().
     */
    final String subtitle;

    LaunchProfile(int flags) {
        this(flags, CHINESE, "");
    }

    LaunchProfile(int flags, int language, String subtitle) {
        if ((flags & ~31) != 0) throw new IllegalArgumentException("Unknown launcher setting");
        if (language != CHINESE && language != JAPANESE &&
            language != ENGLISH && language != UKRAINIAN)
            throw new IllegalArgumentException("Unsupported game language");
        this.flags = flags;
        this.language = language;
        this.subtitle = subtitleUri(subtitle);
    }

    static String subtitleUri(String value) {
        if (value == null || (!value.isEmpty() &&
                (!value.startsWith("content://") || value.length() <= 10)) ||
            value.getBytes(StandardCharsets.UTF_8).length > 4096 ||
            !new String(value.getBytes(StandardCharsets.UTF_8),
                    StandardCharsets.UTF_8).equals(value)) {
            throw new IllegalArgumentException("Invalid external subtitle document URI");
        }
        for (int i = 0; i < value.length(); i++) {
            // Rejects C0 control characters and DEL.
            if (value.charAt(i) < 0x20 || value.charAt(i) == 0x7f) {
                throw new IllegalArgumentException("Control character in subtitle document URI");
            }
        }
        return value;
    }

    String languageTag() {
        // The final fallback covers CHINESE, the only value left once the constructor has
        // validated the language.
        return language == UKRAINIAN ? "uk-UA" :
                language == ENGLISH ? "en-US" : language == JAPANESE ? "ja-JP" : "zh-CN";
    }

    String languageLabel() {
        return language == UKRAINIAN ? "Українська" :
                language == ENGLISH ? "English" : language == JAPANESE ? "日本語" : "简体中文";
    }

    String scriptArchive() {
        return language == UKRAINIAN ? "ua.pak" :
                language == ENGLISH ? "en.pak" : language == JAPANESE ? "script.pak" : "ck-gal.pak";
    }

    String fontArchive() {
        return language == UKRAINIAN ? "font_ua.pak" :
                language == ENGLISH ? "fon_en.pak" : language == JAPANESE ? "fnt.pak" : "fon.pak";
    }

    String scriptLocation() {
        // English and Ukrainian list several locations as display text; the other languages show
        // only their archive name.
        return language == ENGLISH ? "script/ · IC/script/ · en.pak" :
                language == UKRAINIAN ? "script/ · IC/script/ · en.pak / ua.pak" : scriptArchive();
    }

    String fontLocation() {
        return language == ENGLISH ? "fnt/ · en.pak / fon_en.pak" :
                language == UKRAINIAN ? "fnt/ · en.pak / font_ua.pak" : fontArchive();
    }

    static LaunchProfile defaults() {
        // Turns on FPS, long press and Chinese subtitles (flags 11), with Chinese language and no
        // subtitle URI.
        return new LaunchProfile(FPS | LONG_PRESS | CHINESE_SUBTITLES);
    }

    boolean enabled(int flag) {
        return (flags & flag) != 0;
    }

    LaunchProfile with(int flag, boolean value) {
        // Only a single known flag is accepted, so a combined mask such as FPS | LONG_PRESS
        // throws.
        if (flag != FPS && flag != LONG_PRESS && flag != TEST_MODE &&
            flag != CHINESE_SUBTITLES && flag != HIDE_MENU) {
            throw new IllegalArgumentException("Unknown launcher setting");
        }
        return new LaunchProfile(value ? flags | flag : flags & ~flag, language, subtitle);
    }

    LaunchProfile withLanguage(int language) {
        return new LaunchProfile(flags, language, subtitle);
    }

    LaunchProfile withSubtitle(String subtitle) {
        return new LaunchProfile(flags, language, subtitle);
    }

    String[] gameArguments() {
        // Defaults give --language zh-CN; test mode with Chinese subtitles off in Japanese gives
        // --test-mode --no-chinese-subtitles --language ja-JP.
        ArrayList<String> result = new ArrayList<>();
        if (enabled(TEST_MODE)) result.add("--test-mode");
        if (!enabled(CHINESE_SUBTITLES)) result.add("--no-chinese-subtitles");
        result.add("--language");
        result.add(languageTag());
        return result.toArray(new String[0]);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof LaunchProfile)) return false;
        LaunchProfile profile = (LaunchProfile) other;
        // subtitle is never null, so no null check is needed here.
        return flags == profile.flags && language == profile.language &&
                subtitle.equals(profile.subtitle);
    }

    @Override
    public int hashCode() {
        return Objects.hash(flags, language, subtitle);
    }

    /**
     * Bytes 0-3 hold the magic, 4 the version, 5 the flags and 6 the language, with 7 zero. Bytes
     * 8-9 hold the URI length little-endian, with 10-11 zero. URI bytes start at 12, followed by a
     * little-endian CRC32 of all preceding bytes. An empty subtitle gives 16 bytes and a 4096-byte
     * URI gives 4112.
     */
    byte[] encode() {
        byte[] subtitleBytes = subtitle.getBytes(StandardCharsets.UTF_8);
        int size = 12 + subtitleBytes.length + 4;
        byte[] bytes = new byte[size];
        bytes[0] = 'W'; bytes[1] = 'A'; bytes[2] = 'L'; bytes[3] = 'S';
        bytes[4] = (byte) VERSION;
        bytes[5] = (byte) flags;
        bytes[6] = (byte) language;
        bytes[8] = (byte) subtitleBytes.length;
        bytes[9] = (byte) (subtitleBytes.length >> 8);
        System.arraycopy(subtitleBytes, 0, bytes, 12, subtitleBytes.length);
        CRC32 crc = new CRC32();
        crc.update(bytes, 0, size - 4);
        int value = (int) crc.getValue();
        for (int i = 0; i < 4; i++) bytes[size - 4 + i] = (byte) (value >> (i * 8));
        return bytes;
    }

    static boolean needsUpgrade(byte[] bytes) {
        // A null record (nothing stored) needs writing. Otherwise only the version byte is
        // compared, so the caller must already have checked the length, as decode() does.
        return bytes == null || bytes[4] != VERSION;
    }

    private static String uri(byte[] bytes, int start, int length) throws IOException {
        String value = new String(bytes, start, length, StandardCharsets.UTF_8);
        // Malformed UTF-8 decodes to replacement characters that re-encode to different bytes, so
        // this comparison rejects it.
        if (!Arrays.equals(value.getBytes(StandardCharsets.UTF_8),
                Arrays.copyOfRange(bytes, start, start + length))) {
            throw new IOException("Invalid UTF-8 subtitle document URI");
        }
        return value;
    }

    /**
     * Validates a legacy archive name. Empty is accepted; otherwise it allows up to 128 ASCII
     * bytes, lowercased, with an optional ic/ prefix. The rest needs at least one character before
     * .pak, no leading dot, and only a-z, 0-9, _, - and dot. decode() calls this only as a check,
     * and the names are not carried into the profile.
     */
    private static String oldArchive(byte[] bytes, int start, int length) throws IOException {
        if (length > 128) throw new IOException("Legacy PAK filename exceeds its bound");
        String value = new String(bytes, start, length, StandardCharsets.US_ASCII)
                .toLowerCase(Locale.ROOT);
        if (value.isEmpty()) return value;
        String name = value.startsWith("ic/") ? value.substring(3) : value;
        if (name.length() < 5 || name.startsWith(".") || !name.endsWith(".pak"))
            throw new IOException("Invalid legacy PAK filename");
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            boolean allowed = ch >= 'a' && ch <= 'z' || ch >= '0' && ch <= '9' ||
                    ch == '_' || ch == '-' || ch == '.';
            if (!allowed) throw new IOException("Invalid legacy PAK filename");
        }
        return value;
    }

    static LaunchProfile decode(byte[] bytes) throws IOException {
        // Size and magic are checked first, then the CRC over all but the last four bytes, before
        // any field is read.
        if (bytes == null || bytes.length < 16 || bytes.length > MAX_BYTES ||
            bytes[0] != 'W' || bytes[1] != 'A' || bytes[2] != 'L' || bytes[3] != 'S') {
            throw new IOException("Unsupported launcher configuration");
        }
        CRC32 crc = new CRC32();
        crc.update(bytes, 0, bytes.length - 4);
        long stored = 0;
        for (int i = 0; i < 4; i++) {
            stored |= (long) (bytes[bytes.length - 4 + i] & 0xff) << (i * 8);
        }
        if (crc.getValue() != stored) throw new IOException("Damaged launcher configuration");
        int version = bytes[4] & 0xff;
        int flags = bytes[5] & 0xff;
        int languageOffset = 6;
        try {
        // Version 1 must be exactly 16 bytes with only the first three flag bits set and bytes
        // 6-11 zero. It has no subtitle flag bit, so CHINESE_SUBTITLES is turned on.
        if (version == 1) {
            if (bytes.length != 16 || flags > 7) {
                throw new IOException("Unsupported legacy launcher configuration");
            }
            for (int i = languageOffset; i < 12; i++) {
                if (bytes[i] != 0) throw new IOException("Unknown legacy launcher fields");
            }
            return new LaunchProfile(flags | CHINESE_SUBTITLES);
        }
        // HIDE_MENU (16) is valid only for versions 6 to 8, and byte 7 must be zero in every
        // version after 1.
        int knownFlags = version >= 6 && version <= VERSION ? 31 : 15;
        if ((flags & ~knownFlags) != 0 || bytes[7] != 0) {
            throw new IOException("Unknown launcher fields");
        }
        // Versions 4-8 share the current layout, and the allowed languages grow with the version:
        // Chinese or Japanese, English from 7, Ukrainian only in 8. Version 4 still checks the
        // language byte but always loads as Chinese.
        if (version == 4 || version == 5 || version == 6 || version == 7 || version == VERSION) {
            int uriLength = (bytes[8] & 0xff) | ((bytes[9] & 0xff) << 8);
            int language = bytes[languageOffset] & 0xff;
            if (uriLength > 4096 || bytes.length != 16 + uriLength ||
                bytes[10] != 0 || bytes[11] != 0 ||
                !(language == CHINESE || language == JAPANESE ||
                        (version >= 7 && language == ENGLISH) ||
                        (version == VERSION && language == UKRAINIAN))) {
                throw new IOException("Invalid language configuration fields");
            }
            return new LaunchProfile(flags, version >= 5 ? language : CHINESE,
                    uri(bytes, 12, uriLength));
        }
        // Only versions 2 and 3 reach this point; they carry legacy archive names and always load
        // as Chinese.
        if ((version != 2 && version != 3) || bytes[languageOffset] != 0) {
            throw new IOException("Unsupported launcher configuration version");
        }
        int scriptLength = (bytes[8] & 0xff) | ((bytes[9] & 0xff) << 8);
        int fontLength = (bytes[10] & 0xff) | ((bytes[11] & 0xff) << 8);
        // Version 3 adds a URI length at bytes 12-13, requires 14-15 to be zero and moves the
        // names to offset 16. For example, version 2 with a 10-byte script name and a 7-byte font
        // name is 12+4+17 = 33 bytes.
        int scriptOffset = version == 3 ? 16 : 12;
        int uriLength = 0;
        if (version == 3) {
            if (bytes.length < scriptOffset + 4 || bytes[14] != 0 || bytes[15] != 0) {
                throw new IOException("Unknown legacy subtitle fields");
            }
            uriLength = (bytes[12] & 0xff) | ((bytes[13] & 0xff) << 8);
        }
        if (scriptLength > 128 || fontLength > 128 || uriLength > 4096 ||
                bytes.length != scriptOffset + 4 + scriptLength + fontLength + uriLength) {
            throw new IOException("Invalid legacy launcher lengths");
        }
        oldArchive(bytes, scriptOffset, scriptLength);
        oldArchive(bytes, scriptOffset + scriptLength, fontLength);
        return new LaunchProfile(flags, CHINESE,
                uri(bytes, scriptOffset + scriptLength + fontLength, uriLength));
        } catch (IllegalArgumentException e) {
            throw new IOException("Invalid launcher language configuration", e);
        }
    }
}
