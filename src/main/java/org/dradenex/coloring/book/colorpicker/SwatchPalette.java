/*
 * A palette over an arbitrary color array. Each swatch reuses the drawable of whichever palette
 * ColorPalette.paletteForColor reports as owning that color. Otherwise it is the picker_button
 * shape tinted to the color.
 */
package org.dradenex.coloring.book.colorpicker;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.res.ResourcesCompat;

import org.dradenex.coloring.book.R;

public class SwatchPalette extends ColorPalette {

    public SwatchPalette(String title, int[] colors) {
        // The parent gets an empty array, then colors becomes the caller's array itself, so
        // StoredPalette writes land in that same array.
        super(title, new int[0]);
        this.colors = colors;
    }

    /**
     * Builds a swatch for any color, without needing a palette slot.
     */
    public static Drawable drawableForColor(int color, Resources r, int size) {
        ColorPalette palette = ColorPalette.paletteForColor(color);
        int index = -1;
        if (palette != null) {
            index = palette.indexOfColor(color);
        }
        if (index != -1) {
            return palette.getDrawable(index, r, size);
        }
        // mutate keeps the tint from changing the shared resource drawable. The bounds are fixed
        // at 80 by 80 whatever size is passed.
        GradientDrawable dr = (GradientDrawable) ResourcesCompat.getDrawable(r, R.drawable.picker_button, null).mutate();
        dr.setBounds(0, 0, 80, 80);
        // Alpha is forced opaque, so 0x00123456 is drawn as 0xFF123456.
        dr.setColor(color | 0xFF000000);
        return dr;
    }

    @Override
    public Drawable getDrawable(int i, Resources r, int size) {
        // Same lookup as drawableForColor, applied to the color in slot i.
        int color = colors[i];
        ColorPalette palette = ColorPalette.paletteForColor(color);
        int index = -1;
        if (palette != null) {
            index = palette.indexOfColor(color);
        }
        if (index != -1) {
            return palette.getDrawable(index, r, size);
        }
        GradientDrawable dr = (GradientDrawable) ResourcesCompat.getDrawable(r, R.drawable.picker_button, null).mutate();
        dr.setBounds(0, 0, 80, 80);
        dr.setColor(color | 0xFF000000);
        return dr;
    }
}
