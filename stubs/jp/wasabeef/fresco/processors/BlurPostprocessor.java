// Stand-in for wasabeef's BlurPostprocessor (jp.wasabeef:fresco-processors): a Fresco postprocessor
// that blurs in plain Java. It copies with a Canvas because BasePostprocessor's own copy is native.
package jp.wasabeef.fresco.processors;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.facebook.imagepipeline.request.BasePostprocessor;

public class BlurPostprocessor extends BasePostprocessor {
    private final int radius;

    public BlurPostprocessor(Context context, int radius) {
        this.radius = radius;
    }

    @Override
    public void process(Bitmap dest, Bitmap source) {
        new Canvas(dest).drawBitmap(source, 0, 0, null);
        int width = dest.getWidth();
        int height = dest.getHeight();
        int[] pixels = new int[width * height];
        int[] rows = new int[width * height];
        dest.getPixels(pixels, 0, width, 0, 0, width, height);
        boxBlur(pixels, rows, width, height, 1, width);
        boxBlur(rows, pixels, height, width, width, 1);
        dest.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    // Averages every channel over the 2 * radius + 1 pixels around each pixel of each line, the edge
    // pixels standing in for those beyond the edge. step is the distance between two pixels of a line,
    // lineStep the distance between the starts of two lines.
    private void boxBlur(int[] in, int[] out, int length, int lines, int step, int lineStep) {
        int window = 2 * radius + 1;
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -radius; i <= radius; i++) {
                int p = in[start + clamp(i, length) * step];
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int i = 0; i < length; i++) {
                out[start + i * step] = (a / window) << 24 | (r / window) << 16 | (g / window) << 8 | b / window;
                int added = in[start + clamp(i + radius + 1, length) * step];
                int dropped = in[start + clamp(i - radius, length) * step];
                a += (added >>> 24) - (dropped >>> 24);
                r += ((added >> 16) & 0xff) - ((dropped >> 16) & 0xff);
                g += ((added >> 8) & 0xff) - ((dropped >> 8) & 0xff);
                b += (added & 0xff) - (dropped & 0xff);
            }
        }
    }

    private static int clamp(int i, int length) {
        return i < 0 ? 0 : i >= length ? length - 1 : i;
    }

    @Override
    public String getName() {
        return "BlurPostprocessor";
    }
}
