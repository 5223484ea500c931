/*
 * Reads a subtitle file the user picked, through the content resolver, checks it with a native
 * validator, and hands it to the game when Chinese subtitles are on. It also draws requested
 * characters with the system sans-serif font and packs their alpha masks and metrics into one int
 * array. File reads are capped at 1 MiB and refused on the main thread. Drawing rejects any
 * character the font cannot fit in a 40 by 40 pixel cell.
 */
package org.wa2.port;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.libsdl.app.SDL;

final class ExternalSubtitles {
    private static boolean loaded;

    /**
     * Loads the native libraries only once; the synchronized method stops two first calls from
     * both loading them.
     */
    private static synchronized void loadValidator() {
        if (loaded) return;
        for (String library : PortUi.libraries()) System.loadLibrary(library);
        loaded = true;
    }

    static String validate(Context context, String reference) throws IOException {
        byte[] data = read(context, reference);
        // The file is read first, so read errors surface without loading native code.
        loadValidator();
        return nativeValidate(data);
    }

    static byte[] read(Context context, String reference) throws IOException {
        if (Looper.myLooper() == Looper.getMainLooper()) throw new IOException("字幕文件必须在后台读取");
        Uri uri = Uri.parse(LaunchProfile.subtitleUri(reference));
        // Only content URIs are accepted, the kind the system file picker returns.
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            throw new IOException("请选择系统文件选择器提供的字幕文件（sub.yaml 或 Todokanai 格式）");
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            if (input == null) throw new IOException("无法打开外置字幕文件，请重新选择并授权");
            int count;
            while ((count = input.read(buffer)) >= 0) {
                // A zero-length read into an 8192-byte buffer would loop forever, so it counts as
                // a failure.
                if (count == 0) throw new IOException("无法完整读取外置字幕文件");
                // The size is checked before writing, so the total never exceeds 1,048,576 bytes;
                // a file of exactly 1 MiB still passes.
                if (count > 1_048_576 - output.size()) throw new IOException("外置字幕不能超过 1 MiB");
                output.write(buffer, 0, count);
            }
        }
        if (output.size() == 0) throw new IOException("外置字幕文件为空");
        return output.toByteArray();
    }

    public static byte[] readForGame() throws IOException {
        Context context = SDL.getContext();
        if (!(context instanceof Wa2Activity)) {
            throw new IOException("字幕运行会话尚未准备好");
        }
        if (!LaunchSettings.sessionValid((Wa2Activity) context)) {
            throw new IOException("字幕设置与当前游戏目录不匹配");
        }
        String reference = LaunchSettings.subtitle(context);
        // Returns null when Chinese subtitles are off or no external file has been chosen.
        return LaunchSettings.chineseSubtitles(context) && !reference.isEmpty()
                ? read(context, reference)
                : null;
    }

    static String display(String reference) {
        if (reference.isEmpty()) return "内置字幕（默认）";
        Uri uri = Uri.parse(reference);
        String name = uri.getLastPathSegment();
        // Shows only the text after the last slash of the final path segment; without a segment, a
        // generic label is shown.
        return name == null || name.isEmpty() ? "外置 sub.yaml" : "外置：" + name.substring(name.lastIndexOf('/') + 1);
    }

    public static int[] rasterize(int[] codePoints) throws IOException {
        if (codePoints == null || codePoints.length == 0 || codePoints.length > 1536) {
            throw new IOException("字幕字符数量超出范围");
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTypeface(Typeface.SANS_SERIF);
        paint.setTextSize(28f);
        paint.setHinting(Paint.HINTING_ON);
        Rect[] bounds = new Rect[codePoints.length];
        String[] text = new String[codePoints.length];
        int[] advances = new int[codePoints.length];
        // Starts at 1 for the leading glyph count. Each glyph then adds 5 header ints plus
        // width*height alpha values.
        int totalPixels = 1;
        for (int index = 0; index < codePoints.length; index++) {
            // Rejects control characters below space and lone surrogate values before they are
            // used.
            if (!Character.isValidCodePoint(codePoints[index]) || codePoints[index] < 0x20
                    || codePoints[index] >= 0xd800 && codePoints[index] <= 0xdfff) {
                throw new IOException("无效的字幕 Unicode 字符");
            }
            text[index] = new String(Character.toChars(codePoints[index]));
            // A space may lack a glyph and have empty bounds; every other character must draw
            // something.
            if (!Character.isSpaceChar(codePoints[index]) && !paint.hasGlyph(text[index])) {
                throw new IOException(String.format(Locale.ROOT,
                        "系统字幕字体缺少字符 U+%04X", codePoints[index]));
            }
            float advance = paint.measureText(text[index]);
            // The advance is limited to the 40-pixel cell and stored as 26.6 fixed point, so 28.0
            // pixels becomes 1792.
            if (!Float.isFinite(advance) || advance < 0 || advance > 40) {
                throw new IOException("字幕字宽超出支持范围");
            }
            advances[index] = Math.round(advance * 64);
            bounds[index] = new Rect();
            paint.getTextBounds(text[index], 0, text[index].length(), bounds[index]);
            // A box at most 36 pixels wide and tall, with edges within 40 of the origin, fits the
            // 40 by 40 bitmap once it is shifted.
            if (bounds[index].width() > 36 || bounds[index].height() > 36
                    || bounds[index].left < -40 || bounds[index].top < -40
                    || bounds[index].right > 40 || bounds[index].bottom > 40) {
                throw new IOException("字幕字形超出支持的字体尺寸");
            }
            if (!Character.isSpaceChar(codePoints[index]) && bounds[index].isEmpty()) {
                throw new IOException("字幕含不能显示的字符");
            }
            totalPixels += bounds[index].width() * bounds[index].height();
            totalPixels += 5;
        }
        int[] result = new int[totalPixels];
        int cursor = 0;
        // Layout is the glyph count, then for each glyph its left, top, width, height and advance
        // followed by its alpha mask row by row. A 10x12 glyph plus an empty space gives 1 + (5 +
        // 120) + (5 + 0) = 131 ints.
        result[cursor++] = codePoints.length;
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        try {
            int[] pixels = new int[1600];
            for (int index = 0; index < codePoints.length; index++) {
                int width = bounds[index].width();
                int height = bounds[index].height();
                result[cursor++] = bounds[index].left;
                result[cursor++] = bounds[index].top;
                result[cursor++] = width;
                result[cursor++] = height;
                result[cursor++] = advances[index];
                if (width == 0 || height == 0) continue;
                bitmap.eraseColor(Color.TRANSPARENT);
                // Drawing at the negated bounds origin moves the glyph box to the bitmap's
                // top-left corner, which is the region getPixels reads with stride width.
                canvas.drawText(text[index], -bounds[index].left, -bounds[index].top, paint);
                bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                for (int pixel = 0; pixel < width * height; pixel++) {
                    // Keeps only the alpha byte, giving coverage from 0 to 255.
                    result[cursor++] = pixels[pixel] >>> 24;
                }
            }
        } finally {
            // Recycled in finally, so the bitmap memory is freed even when drawing throws.
            bitmap.recycle();
        }
        return result;
    }

    private ExternalSubtitles() {}

    private static native String nativeValidate(byte[] data) throws IOException;
}
