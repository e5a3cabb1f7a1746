package org.dradenex.coloring.book.colorpicker;

import android.graphics.Color;

/**
 * The editor's palettes, nine colours each: gradients, hues, and the palettes the user fills
 * (stored in the preferences; the last one holds the recent colours).
 */
public class PaletteData {
    public static final ColorPalette[] gradients = {
            new ColorPalette("Warm gradients", new int[] {0x80E53935, 0x80F4511E, 0x80FB8C00, 0x80FFB300,
                    0x80FDD835, 0x80D81B60, 0x80C2185B, 0x806D4C41, 0x80A1887F}),
            new ColorPalette("Cool gradients", new int[] {0x801E88E5, 0x8039A0ED, 0x8000ACC1, 0x8000897B,
                    0x8043A047, 0x807CB342, 0x805E35B1, 0x808E24AA, 0x803949AB}),
            new ColorPalette("Soft gradients", new int[] {0x80F8BBD0, 0x80E1BEE7, 0x80C5CAE9, 0x80B3E5FC,
                    0x80B2DFDB, 0x80DCEDC8, 0x80FFF9C4, 0x80FFE0B2, 0x80CFD8DC}),
    };

    public static final ColorPalette[] hues = new ColorPalette[12];

    static {
        String[] names = {"Red", "Orange", "Yellow", "Lime", "Green", "Teal", "Cyan", "Azure", "Blue",
                "Violet", "Magenta", "Rose"};
        for (int h = 0; h < hues.length; h++) {
            int[] colors = new int[9];
            // Light to dark: saturation rises while value falls.
            for (int i = 0; i < colors.length; i++) {
                colors[i] = Color.HSVToColor(new float[] {h * 30, 0.2f + 0.8f * i / 8, 1 - 0.6f * i / 8});
            }
            hues[h] = new ColorPalette(names[h], colors);
        }
    }

    public static final StoredPalette[] recentPalettes = {
            new StoredPalette("palette1", "My palette 1", new int[9]),
            new StoredPalette("palette2", "My palette 2", new int[9]),
            new StoredPalette("recent", "Recent colours", new int[9]),
    };

    /** Pages of the gradients type (PalettePagerAdapter type 0). */
    public static final ColorPalette[] extendedPalettes = gradients;
    /** Pages of the hues type (type 1). */
    public static final ColorPalette[] standardPalettes = hues;
    /** Pages of the palettes type (type 2). */
    public static final ColorPalette[] palettes = recentPalettes;
    public static final ColorPalette[] basePalettes = hues;

    /** Gradients, then hues, then the user's palettes. */
    public static final ColorPalette[] allPalettes = new ColorPalette[gradients.length + hues.length + palettes.length];

    static {
        System.arraycopy(gradients, 0, allPalettes, 0, gradients.length);
        System.arraycopy(hues, 0, allPalettes, gradients.length, hues.length);
        System.arraycopy(palettes, 0, allPalettes, gradients.length + hues.length, palettes.length);
    }
}
