/*
 * Shows one color palette as a PickerView page and keeps its checked swatch in step with color
 * changes sent through LocalBroadcastManager. The factory methods store a palette kind (1
 * standard, 2 extended, 3 recent) and an index in the arguments, and onCreateView and getPalette
 * read them back to pick a palette from PaletteData. A pick in the picker goes out as an
 * ACTION_EDIT intent with a "color:" URI, flagged from_palette. The receiver exists only between
 * onResume and onPause, and it clears or sets the check on this page's picker.
 */
package org.dradenex.coloring.book.colorpicker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.math.BigInteger;

import org.dradenex.coloring.book.R;

public class PaletteFragment extends Fragment {

    /**
     * Created in registerColorReceiver from onResume, then unregistered and nulled in onPause, so
     * it is non-null only while the fragment is resumed.
     */
    BroadcastReceiver colorReceiver;
    /**
     * Set in onCreateView and null before that, which is why the receiver and refresh test it.
     */
    PickerView picker;

    /**
     * Kind 1 makes getPalettes return PaletteData.standardPalettes, and index is the position in
     * that array.
     */
    public static PaletteFragment newStandardInstance(int index) {
        PaletteFragment fragment = new PaletteFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("index", index);
        bundle.putInt("palette", 1);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Kind 2 selects PaletteData.extendedPalettes.
     */
    public static PaletteFragment newExtendedInstance(int index) {
        PaletteFragment fragment = new PaletteFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("index", index);
        bundle.putInt("palette", 2);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Returns a RecentPaletteFragment with kind 3, after loading the stored colors of
     * recentPalettes[index] so the page shows the saved slots.
     */
    public static PaletteFragment newRecentInstance(int index) {
        RecentPaletteFragment fragment = new RecentPaletteFragment();
        PaletteData.recentPalettes[index].loadColors();
        Bundle bundle = new Bundle();
        bundle.putInt("index", index);
        bundle.putInt("palette", 3);
        fragment.setArguments(bundle);
        return fragment;
    }

    public void registerColorReceiver() {
        colorReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The filter requires the color scheme, so a matched intent has data, and the part
                // after "color:" is the hex text written by broadcastColor.
                String color_data = intent.getData().getSchemeSpecificPart();

                Log.d("PaletteFragment", "onReceive " + intent);

                if (picker != null) {
                    try {
                        // BigInteger is used because broadcastColor sign-extends negative colors:
                        // 0xFFCCCCCC arrives as "ffffffffffcccccc". That value is too large for
                        // Integer.parseInt or Long.parseLong, but longValue and the int cast keep
                        // its low 32 bits, 0xFFCCCCCC.
                        BigInteger bi = new BigInteger(color_data, 16);
                        long color = bi.longValue();
                        Integer pvColor = picker.getCheckedColor();
                        if (pvColor != null) {
                            Log.d("PaletteFragment", "color " + Long.toHexString(color) + " pvColor " + Integer.toHexString(pvColor.intValue()));
                            // Any checked swatch that differs from the broadcast color is
                            // unchecked, including on the page that sent it.
                            if (pvColor.intValue() != (int) color) {
                                picker.clearCheck();
                            }
                        }

                        // A broadcast flagged from_palette only clears mismatching checks; only
                        // colors sent from elsewhere get checked here.
                        if (!intent.getBooleanExtra("from_palette", false)) {
                            picker.setCheckedColor((int) color);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };


        // Matches the intents built by broadcastColor. Because LocalBroadcastManager is used, only
        // broadcasts from inside the app arrive, and the sending fragment receives its own
        // broadcast too.
        IntentFilter filter = new IntentFilter(Intent.ACTION_EDIT);
        filter.addDataScheme("color");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(colorReceiver, filter);
    }

    public void broadcastColor(Integer color) {
        Intent intent = new Intent(Intent.ACTION_EDIT);
        // The int is widened to long before formatting, so negative colors become 16 hex digits,
        // which the receiver truncates back.
        intent.setData(Uri.fromParts("color", Long.toHexString(color.intValue()), null));
        intent.putExtra("from_palette", true);

        Log.d("PaletteFragment", "sendNewColor " + intent);

        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    protected ColorPalette[] getPalettes(int type) {
        // The type parameter is ignored and the kind is read from the arguments. A missing key or
        // an unknown kind both give extendedPalettes.
        int paletteType = getArguments().getInt("palette", 2);
        if (paletteType == 0) {
            return PaletteData.basePalettes;
        } else if (paletteType == 1) {
            return PaletteData.standardPalettes;
        } else if (paletteType == 2) {
            return PaletteData.extendedPalettes;
        } else if (paletteType == 3) {
            return PaletteData.recentPalettes;
        }
        return PaletteData.extendedPalettes;
    }


    public ColorPalette getPalette() {
        // Throws if the stored index is outside the selected array.
        return getPalettes(getArguments().getInt("palette"))[getArguments().getInt("index")];
    }

    /**
     * Shows the palette's colours again, after they changed while the page was away.
     */
    public void refresh() {
        // Does nothing before onCreateView.
        if (picker != null) {
            picker.setPalette(getPalette());
        }
    }

    public PickerView getPicker() {
        return picker;
    }

    private int initialIndex = -1;


    public void resetInitialIndex() {
        initialIndex = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent because the picker itself is returned as the fragment's view.
        picker = (PickerView) View.inflate(getActivity(), R.layout.picker_view, null);

        int paletteType = getArguments().getInt("palette");
        ColorPalette palette = this.getPalettes(paletteType)[getArguments().getInt("index")];
        picker.setPalette(palette);

        // A null color means nothing is checked, so only a real pick is broadcast.
        picker.setPickerChangedListener(new PickerView.PickerChangedListener() {
            @Override
            public void onColorPicked(PickerView pickerView, Integer color) {
                if (color == null) {
                    Log.d("PaletteFragment", "onPickerChanged none");
                    return;
                }
                Log.d("PaletteFragment", "onPickerChanged " + Integer.toHexString(color.intValue()) + " " + pickerView);

                broadcastColor(color);
            }
        });
        return picker;
    }

    @Override
    public void onPause () {
        Log.d("PaletteFragment", "onPause");
        super.onPause();
        // Pairs with registration in onResume, so no receiver stays registered while the fragment
        // is paused.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(colorReceiver);
        colorReceiver = null;
    }

    @Override
    public void onResume() {
        Log.d("PaletteFragment", "onResume");
        super.onResume();

        registerColorReceiver();
    }
}
