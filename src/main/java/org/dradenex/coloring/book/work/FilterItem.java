package org.dradenex.coloring.book.work;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageMultiplyBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageOverlayBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSoftLightBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageTwoInputFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageVignetteFilter;

/**
 * One entry of the filter list: a label, an optional texture (thumbUrl) and what a tap does. The
 * static methods build the bases the filters run on and the filter chain itself.
 */
public class FilterItem {
    public String label;
    public String thumbUrl;
    public int minWidth;
    public View.OnClickListener clickListener;

    /** A template pixel with at least this alpha is line art, as in ColoringImageView. */
    private static final int LINE_ALPHA = (int) (255 * 0.20f);

    /**
     * The texture (if any) blended over the base by the mode the filter's name picks, then the
     * vignette, which fades to the colour of the lines (white for white lines, else black).
     */
    public static GPUImageFilter buildFilterChain(String name, Bitmap texture, int borderStyle, boolean vignette) {
        List<GPUImageFilter> filters = new ArrayList<>();
        if (texture != null) {
            GPUImageTwoInputFilter blend;
            if ("Canvas".equals(name)) {
                blend = new GPUImageOverlayBlendFilter();
            } else if ("Crayon".equals(name)) {
                blend = new GPUImageSoftLightBlendFilter();
            } else {
                blend = new GPUImageMultiplyBlendFilter();
            }
            blend.setBitmap(texture);
            filters.add(blend);
        }
        if (vignette) {
            float shade = borderStyle == 1 ? 1f : 0f;
            filters.add(new GPUImageVignetteFilter(new PointF(0.5f, 0.5f), new float[]{shade, shade, shade}, 0.3f, 0.75f));
        }
        if (filters.isEmpty()) {
            return new GPUImageFilter();
        }
        return new GPUImageFilterGroup(filters);
    }

    /**
     * Black lines: the template drawn over the work.
     */
    public static Bitmap drawOver(Context context, Bitmap src, Bitmap tpl) {
        Bitmap result = src.copy(Bitmap.Config.ARGB_8888, true);
        new Canvas(result).drawBitmap(tpl, null, new Rect(0, 0, result.getWidth(), result.getHeight()), null);
        return result;
    }

    /**
     * No lines: each line pixel takes the colour of the fill before it in its row (after it, for
     * a row that starts with a line), so the fills close over the lines.
     */
    public static Bitmap applyTexture(Context context, Bitmap src, Bitmap tpl) {
        return composeLines(src, tpl, null);
    }

    /**
     * White lines: the line pixels are painted with the white of the page's background.
     */
    public static Bitmap maskWithBackground(Context context, Bitmap src, Bitmap tpl) {
        return composeLines(src, tpl, 0xFFFFFFFF);
    }

    private static Bitmap composeLines(Bitmap src, Bitmap tpl, Integer lineColor) {
        int w = src.getWidth();
        int h = src.getHeight();
        Bitmap lines = tpl.getWidth() == w && tpl.getHeight() == h ? tpl : Bitmap.createScaledBitmap(tpl, w, h, true);
        int[] pixels = new int[w * h];
        int[] mask = new int[w * h];
        src.getPixels(pixels, 0, w, 0, 0, w, h);
        lines.getPixels(mask, 0, w, 0, 0, w, h);
        for (int y = 0; y < h; y++) {
            boolean seenFill = false;
            for (int i = y * w; i < (y + 1) * w; i++) {
                if ((mask[i] >>> 24) < LINE_ALPHA) {
                    if (!seenFill && lineColor == null) {
                        Arrays.fill(pixels, y * w, i, pixels[i]);
                    }
                    seenFill = true;
                } else if (lineColor != null) {
                    pixels[i] = lineColor;
                } else if (seenFill) {
                    pixels[i] = pixels[i - 1];
                }
            }
        }
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, w, 0, 0, w, h);
        return result;
    }
}
