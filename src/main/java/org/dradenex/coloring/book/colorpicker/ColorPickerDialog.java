/*
 * Builds its whole view in code when the dialog is first created: a scrolling vertical list that
 * holds, for each palette in PaletteData.allPalettes other than the SwatchPalette ones, a title
 * and a row of square swatches sized by color_picker_button_size. Each swatch's click handler
 * captures its own colour. The listener is read at click time, so it may be null or set after the
 * dialog is shown.
 */
package org.dradenex.coloring.book.colorpicker;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.dradenex.coloring.book.R;

/**
 * Picks a colour from the fixed palettes, gradients included, one row a palette. A tap hands the
 * colour to the listener and closes the dialog.
 */
public class ColorPickerDialog extends Dialog {

    /**
     * Called once per tap, after the dialog has been dismissed.
     */
    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    private OnColorChangedListener listener;

    public ColorPickerDialog(Context context, int theme) {
        super(context, theme);
    }

    public static ColorPickerDialog create(Context context, int theme) {
        return new ColorPickerDialog(context, theme);
    }

    public void setListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getContext();
        int size = context.getResources().getDimensionPixelSize(R.dimen.color_picker_button_size);
        LinearLayout rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        // Half a swatch of padding on every side; a size of 48 px gives 24 px.
        rows.setPadding(size / 2, size / 2, size / 2, size / 2);
        for (ColorPalette palette : PaletteData.allPalettes) {
            // SwatchPalette rows are left out, as in paletteForColor, so every colour offered here
            // maps back to a fixed palette.
            if (palette instanceof SwatchPalette) {
                continue;
            }
            TextView title = new TextView(context);
            title.setText(palette.title);
            rows.addView(title);
            LinearLayout row = new LinearLayout(context);
            for (int i = 0; i < palette.colors.length; i++) {
                // Copied into a final local so that each click handler captures this swatch's
                // colour.
                final int color = palette.colors[i];
                View swatch = new View(context);
                swatch.setBackgroundDrawable(palette.getDrawable(i, context.getResources(), size));
                swatch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Dismissed before the listener runs, so a listener that opens another
                        // window does so after this dialog has begun closing.
                        dismiss();
                        if (listener != null) {
                            listener.onColorChanged(color);
                        }
                    }
                });
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
                // Margins are raw pixels, not dp, so neighbouring swatches sit 4 px apart at any
                // density.
                params.setMargins(2, 2, 2, 2);
                row.addView(swatch, params);
            }
            rows.addView(row);
        }
        ScrollView scroll = new ScrollView(context);
        scroll.addView(rows);
        setContentView(scroll);
    }
}
