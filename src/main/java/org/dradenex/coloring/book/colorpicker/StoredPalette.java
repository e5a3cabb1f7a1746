package org.dradenex.coloring.book.colorpicker;

import org.dradenex.coloring.book.ColoringApplication;

public class StoredPalette extends SwatchPalette {
    public final long[] savedTimes;

    public StoredPalette(String key, String title, int[] colors) {
        super(title, colors);
        storageKey = key;
        savedTimes = new long[colors.length];
    }

    public void saveColor(int i, int color) {
        colors[i] = color;
        savedTimes[i] = System.currentTimeMillis();

        String keyKey = storageKey + "_" + i;
        ColoringApplication.getInstance().putIntPref("PICKER_COLORS_" + keyKey, color);
        ColoringApplication.getInstance().putLongPref("PICKER_TIME_" + keyKey, System.currentTimeMillis());
    }

    public void loadColors() {
        for (int i = 0; i < colors.length; i++) {

            String keyKey = storageKey + "_" + i;
            colors[i] = ColoringApplication.getInstance().getIntPref("PICKER_COLORS_" + keyKey, 0xFFCCCCCC);
            savedTimes[i] = ColoringApplication.getInstance().getLongPref("PICKER_TIME_" + keyKey, (long) i);
        }
    }
}
