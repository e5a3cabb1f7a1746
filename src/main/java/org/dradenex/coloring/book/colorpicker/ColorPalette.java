package org.dradenex.coloring.book.colorpicker;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.graphics.ColorUtils;
import android.view.View;

import org.dradenex.coloring.book.R;

/**
 * A titled row of colours for the picker. A colour with alpha 0x80 is a gradient (the editor
 * shades it from light at the tap point to the colour at the region's edge); any other is plain.
 */
public class ColorPalette {
    public String title;
    public int[] colors;
    /** Where a stored palette keeps its colours in the preferences; null for the fixed ones. */
    public String storageKey;

    public ColorPalette(String title, int[] colors) {
        this.title = title;
        this.colors = colors;
    }

    /**
     * The fixed palette holding the colour, or null. Stored palettes are skipped: their drawables
     * are looked up here.
     */
    public static ColorPalette paletteForColor(int color) {
        for (ColorPalette palette : PaletteData.allPalettes) {
            if (!(palette instanceof SwatchPalette) && palette.indexOfColor(color) != -1) {
                return palette;
            }
        }
        return null;
    }

    public int indexOfColor(int color) {
        for (int i = 0; i < colors.length; i++) {
            if (colors[i] == color) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Round swatch of colour i, a radial gradient for a gradient colour.
     */
    public Drawable getDrawable(int i, Resources r, int size) {
        GradientDrawable dr = (GradientDrawable) ResourcesCompat.getDrawable(r, R.drawable.picker_button, null).mutate();
        dr.setBounds(0, 0, size, size);
        int color = colors[i];
        if ((color & 0xff000000) == 0x80000000) {
            int opaque = color | 0xff000000;
            dr.setGradientType(GradientDrawable.RADIAL_GRADIENT);
            dr.setGradientRadius(size / 2f);
            // The centre matches the start of assets/gradients.png: 35% colour over white.
            dr.setColors(new int[] {ColorUtils.blendARGB(0xffffffff, opaque, 0.35f), opaque});
        } else {
            dr.setColor(color | 0xff000000);
        }
        return dr;
    }

    /**
     * A colour taken with the dropper: it goes into slot i of the recent palette (the slot
     * RecentPaletteFragment.peekRecentIndex chose), and the dropper's cursor view is hidden.
     */
    public void addColor(View view, int i, long color) {
        view.setScaleX(0);
        view.setScaleY(0);
        PaletteData.recentPalettes[PaletteData.recentPalettes.length - 1].saveColor(i, (int) color);
    }
}
