/*
 * Classifies static control styles and converts a hex-encoded, 32-bit, bottom-up bitmap with an
 * AND mask into top-down ARGB pixels. decode parses the hex and checks a bitmap info header
 * against the expected size and format. It then takes alpha either from the pixel bytes or from
 * the mask.
 */
package org.wa2.port;

final class WidgetIcon {
    static boolean isIcon(int staticStyle) {
        // Only the low five bits are read: kind 3 is an icon, the listed kinds are not, and any
        // other kind throws.
        int kind = staticStyle & 31;
        if (kind == 3) return true;
        if (kind <= 2 || kind == 11 || kind == 12 || kind == 13 || kind == 16 ||
                kind == 17 || kind == 18) return false;
        throw new IllegalArgumentException("Unsupported source static style " + kind);
    }

    static final class Image {
        final int width;
        final int height;
        final int[] argb;

        Image(int width, int height, int[] argb) {
            this.width = width;
            this.height = height;
            this.argb = argb;
        }
    }

    private static int word(byte[] data, int offset) {
        return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8);
    }

    private static int dword(byte[] data, int offset) {
        return word(data, offset) | (word(data, offset + 2) << 16);
    }

    static Image decode(int width, int height, String hex) {
        if (width < 1 || width > 256 || height < 1 || height > 256 || hex == null ||
                (hex.length() & 1) != 0 || hex.length() > 2097152) {
            throw new IllegalArgumentException("Invalid source icon dimensions or payload");
        }
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            int high = Character.digit(hex.charAt(i * 2), 16);
            int low = Character.digit(hex.charAt(i * 2 + 1), 16);
            if (high < 0 || low < 0) throw new IllegalArgumentException("Invalid source icon hex");
            data[i] = (byte) ((high << 4) | low);
        }
        if (data.length < 40) throw new IllegalArgumentException("Truncated source icon header");
        int headerSize = dword(data, 0);
        // Mask rows hold one bit per pixel, padded to four bytes: width 20 gives 4 bytes per row,
        // width 33 gives 8.
        int maskStride = ((width + 31) / 32) * 4;
        // The stored height must be double the icon height because color rows and mask rows are
        // counted together. The header must also give one plane, 32 bits per pixel, zero
        // compression and a zero palette count.
        if ((headerSize != 40 && headerSize != 108 && headerSize != 124) ||
                dword(data, 4) != width || dword(data, 8) != height * 2 ||
                word(data, 12) != 1 || word(data, 14) != 32 || dword(data, 16) != 0 ||
                dword(data, 32) != 0) {
            throw new IllegalArgumentException("Unsupported source icon bitmap format");
        }
        int pixelBytes = width * height * 4;
        // Pixels start right after the header, so no palette is expected.
        int pixelOffset = headerSize;
        int maskOffset = pixelOffset + pixelBytes;
        if (data.length < maskOffset + maskStride * height) {
            throw new IllegalArgumentException("Truncated source icon pixels or mask");
        }
        // Use the pixel alpha channel only if any pixel has a non-zero alpha; otherwise fall back to the AND mask
        boolean alphaPixels = false;
        for (int i = pixelOffset + 3; i < maskOffset; i += 4) {
            if (data[i] != 0) {
                alphaPixels = true;
                break;
            }
        }
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            // Bitmap rows are stored bottom-up
            int source = height - 1 - y;
            for (int x = 0; x < width; x++) {
                int bgra = dword(data, pixelOffset + (source * width + x) * 4);
                int alpha;
                if (alphaPixels) {
                    alpha = bgra >>> 24;
                } else {
                    // For x = 10 this tests byte 1 of the row with bit value 32; a set bit means
                    // the pixel is transparent.
                    int transparent = data[maskOffset + source * maskStride + x / 8] &
                            (128 >> (x & 7));
                    alpha = transparent == 0 ? 255 : 0;
                }
                // Read little-endian, the stored blue, green and red bytes already form the RGB
                // part of an ARGB int, so only the alpha byte is replaced.
                argb[y * width + x] = alpha << 24 | (bgra & 0xffffff);
            }
        }
        return new Image(width, height, argb);
    }

    private WidgetIcon() {
    }
}
