/*
 * Recent-colors page plus static helpers that find or claim a slot for a color in the last recent
 * palette. Its receiver also reloads the page when a broadcast carries the "recent" flag. onResume
 * only calls the base method, which registers this overridden receiver.
 */
package org.dradenex.coloring.book.colorpicker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.math.BigInteger;

public class RecentPaletteFragment extends PaletteFragment {

    /**
     * Returns 0 for every color.
     */
    public static int defaultIndex(int currentColor) {
        return 0;
    }

    // Returns the slot holding the color; otherwise stores the color in the oldest slot.
    public static int indexForRecentColor(int color) {
        StoredPalette recent = PaletteData.recentPalettes[PaletteData.recentPalettes.length - 1];

        // After a full loop without a match, index equals colors.length, and the oldest-slot
        // search below replaces it.
        int index = 0;
        for (int entry : recent.colors) {
            if (entry == color)
                return index;
            index++;
        }

        // The smallest timestamp wins, and the strict comparison sends ties to the lowest slot.
        // Never-saved slots load their own index as time, so a fresh palette fills slot 0, then 1,
        // and so on, because each save stamps the current millis.
        long oldestTime = Long.MAX_VALUE;
        for (int i = 0; i < recent.savedTimes.length; i++) {
            if (recent.savedTimes[i] < oldestTime) {
                oldestTime = recent.savedTimes[i];
                index = i;
            }
        }

        // Persists the color and marks the slot newest.
        recent.saveColor(index, color);
        return index;
    }

    // Same lookup as indexForRecentColor, without storing the color.
    public static int peekRecentIndex(int color) {
        StoredPalette recent = PaletteData.recentPalettes[PaletteData.recentPalettes.length - 1];

        int index = 0;
        for (int entry : recent.colors) {
            if (entry == color)
                return index;
            index++;
        }

        long oldestTime = Long.MAX_VALUE;
        for (int i = 0; i < recent.savedTimes.length; i++) {
            if (recent.savedTimes[i] < oldestTime) {
                oldestTime = recent.savedTimes[i];
                index = i;
            }
        }

        // Gives the slot indexForRecentColor would use, as long as no save happens in between.
        return index;
    }

    @Override
    public void registerColorReceiver() {
        colorReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String color_data = intent.getData().getSchemeSpecificPart();

                Log.d("PaletteFragment", "onReceive " + intent);

                if (picker != null) {
                    try {
                        BigInteger bi = new BigInteger(color_data, 16);
                        long color = bi.longValue();
                        Integer pvColor = picker.getCheckedColor();
                        if (pvColor != null) {
                            Log.d("PaletteFragment", "color " + Long.toHexString(color) + " pvColor " + Integer.toHexString(pvColor.intValue()));
                            if (pvColor.intValue() != (int) color) {
                                picker.clearCheck();
                            }
                        }

                        // For a "recent" broadcast the palette is re-read from PaletteData so a
                        // newly stored color appears, then it is checked, even when from_palette
                        // is set.
                        if (intent.getBooleanExtra("recent", false)) {
                            refreshPalette();
                            picker.setCheckedColor((int) color);
                        }

                        if (!intent.getBooleanExtra("from_palette", false)) {
                            picker.setCheckedColor((int) color);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };


        IntentFilter filter = new IntentFilter(Intent.ACTION_EDIT);
        filter.addDataScheme("color");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(colorReceiver, filter);
    }

    /**
     * Rebuilds the picker from the arguments, which has the same effect as the base refresh.
     */
    public void refreshPalette() {
        if (picker != null) {
            int paletteType = getArguments().getInt("palette");
            picker.setPalette(getPalettes(paletteType)[getArguments().getInt("index")]);
        }
    }

    @Override
    public void onResume() {
        // Only delegates; the base method registers the receiver through the overridden
        // registerColorReceiver.
        super.onResume();
    }
}
