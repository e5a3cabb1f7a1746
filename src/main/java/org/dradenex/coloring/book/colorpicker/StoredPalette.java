/*
 * A swatch palette whose slots persist in the app prefs under "PICKER_COLORS_<key>_<i>" and
 * "PICKER_TIME_<key>_<i>". saveColor writes one slot to memory and prefs, and loadColors reads
 * every slot back.
 */
package org.dradenex.coloring.book.colorpicker;

import org.dradenex.coloring.book.ColoringApplication;

public class StoredPalette extends SwatchPalette {
    /**
     * Parallel to colors, holding the millisecond time of each slot's last save;
     * RecentPaletteFragment uses it to find the oldest slot.
     */
    public final long[] savedTimes;

    public StoredPalette(String key, String title, int[] colors) {
        super(title, colors);
        storageKey = key;
        savedTimes = new long[colors.length];
    }

    public void saveColor(int i, int color) {
        colors[i] = color;
        savedTimes[i] = System.currentTimeMillis();

        String slotKey = storageKey + "_" + i;
        ColoringApplication.getInstance().putIntPref("PICKER_COLORS_" + slotKey, color);
        ColoringApplication.getInstance().putLongPref("PICKER_TIME_" + slotKey, System.currentTimeMillis());
    }

    public void loadColors() {
        for (int i = 0; i < colors.length; i++) {

            String slotKey = storageKey + "_" + i;
            // A slot that was never saved gets this fixed fallback color.
            colors[i] = ColoringApplication.getInstance().getIntPref("PICKER_COLORS_" + slotKey, 0xFFCCCCCC);
            // The default time is the slot index, so unsaved slots rank oldest, in slot order,
            // before any real timestamp.
            savedTimes[i] = ColoringApplication.getInstance().getLongPref("PICKER_TIME_" + slotKey, i);
        }
    }
}
