/*
 * Builds a NinePatchDrawable from a bitmap. A compiled bitmap is wrapped with its own chunk. For a
 * raw bitmap, marks reads the border into stretch runs and content padding, the image is cropped
 * to its inner pixels, and a chunk is written by hand.
 */
package util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Makes a stretching drawable of a nine-patch image: a compiled one (it carries its chunk) or a
 * raw .9.png as downloaded, whose one-pixel border marks the stretchable (top, left) and content
 * (bottom, right) areas in black.
 */
public final class NinePatchUtil {

    private static final int NO_COLOR = 0x00000001;

    private NinePatchUtil() {
    }

    public static Drawable create(Resources resources, Bitmap bitmap) {
        byte[] chunk = bitmap.getNinePatchChunk();
        if (chunk != null) {
            return new NinePatchDrawable(resources, bitmap, chunk, new Rect(), null);
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The top row and left column give the stretch divs; the bottom row (height - 1) and right
        // column (width - 1) give the content area.
        List<Integer> xDivs = marks(bitmap, true, 0, width);
        List<Integer> yDivs = marks(bitmap, false, 0, height);
        List<Integer> xPadding = marks(bitmap, true, height - 1, width);
        List<Integer> yPadding = marks(bitmap, false, width - 1, height);
        Rect padding = new Rect();
        // Padding comes from the first and last marks: width 10 with bottom marks [1, 7] gives
        // left 1 and right 10 - 2 - 7 = 1, the 2 being the two border pixels.
        if (!xPadding.isEmpty()) {
            padding.left = xPadding.get(0);
            padding.right = width - 2 - xPadding.get(xPadding.size() - 1);
        }
        if (!yPadding.isEmpty()) {
            padding.top = yPadding.get(0);
            padding.bottom = height - 2 - yPadding.get(yPadding.size() - 1);
        }
        Bitmap content = Bitmap.createBitmap(bitmap, 1, 1, width - 2, height - 2);
        int colors = (xDivs.size() + 1) * (yDivs.size() + 1);
        // The header is 32 bytes, four count bytes and seven ints, followed by one int per div and
        // per color; two x and two y divs give 9 colors and 32 + 4 * 13 = 84 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(32 + 4 * (xDivs.size() + yDivs.size() + colors))
                .order(ByteOrder.nativeOrder());
        buffer.put((byte) 1).put((byte) xDivs.size()).put((byte) yDivs.size()).put((byte) colors);
        buffer.putInt(0).putInt(0);
        buffer.putInt(padding.left).putInt(padding.right).putInt(padding.top).putInt(padding.bottom);
        buffer.putInt(0);
        for (int div : xDivs) {
            buffer.putInt(div);
        }
        for (int div : yDivs) {
            buffer.putInt(div);
        }
        for (int i = 0; i < colors; i++) {
            buffer.putInt(NO_COLOR);
        }
        return new NinePatchDrawable(resources, content, buffer.array(), padding, null);
    }

    /**
     * The start and end (exclusive) of each black run along one border line, in content
     * coordinates (the border pixel not counted).
     */
    private static List<Integer> marks(Bitmap bitmap, boolean horizontal, int line, int length) {
        List<Integer> divs = new ArrayList<>();
        boolean inMark = false;
        for (int i = 1; i < length - 1; i++) {
            int pixel = horizontal ? bitmap.getPixel(i, line) : bitmap.getPixel(line, i);
            // Only a pixel exactly equal to opaque black counts as a mark; any other color or
            // alpha ends a run.
            boolean black = pixel == Color.BLACK;
            if (black != inMark) {
                // Each change between black and not black records i - 1 in content coordinates: a
                // 10-pixel row black at 3 to 5 adds 2 at i = 3 and 5 at i = 6, giving [2, 5].
                divs.add(i - 1);
                inMark = black;
            }
        }
        if (inMark) {
            // A run that reaches the last inner pixel is closed at length - 2, the content size,
            // so every run has both a start and an end.
            divs.add(length - 2);
        }
        return divs;
    }
}
