// Stand-in for com.azeesoft.lib.colorpicker.ColorPickerDialog (azeesoft color picker): a small dialog with
// a colour preview, hue/saturation/value sliders and the buttons More, Cancel and OK. OK hands the colour
// and its "#RRGGBB" text to the OnColorPickedListener; More closes it and hands the current colour on.
package com.azeesoft.lib.colorpicker;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class ColorPickerDialog extends Dialog {

    public interface OnColorPickedListener {
        void onColorPicked(int color, String hexVal);
    }

    /** Told the current colour when the user leaves this picker for another one (More). */
    public interface OnSwitchPickerListener {
        void onSwitchPicker(int color);
    }

    private final float[] hsv = new float[]{0f, 0f, 1f};
    private OnColorPickedListener colorPickedListener;
    private OnSwitchPickerListener switchPickerListener;
    private View preview;
    private TextView hexText;
    private SeekBar hueBar, saturationBar, valueBar;

    public ColorPickerDialog(Context context, int theme) {
        super(context, theme);
    }

    public static ColorPickerDialog createColorPickerDialog(Context context, int theme) {
        return new ColorPickerDialog(context, theme);
    }

    public void setLastColor(int color) {
        Color.colorToHSV(color, hsv);
        updateViews();
    }

    public void setOnColorPickedListener(OnColorPickedListener listener) {
        colorPickedListener = listener;
    }

    public void setOnSwitchPickerListener(OnSwitchPickerListener listener) {
        switchPickerListener = listener;
    }

    private int currentColor() {
        return Color.HSVToColor(hsv);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getContext();
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);

        preview = new View(context);
        root.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, padding * 4));
        hexText = new TextView(context);
        root.addView(hexText);
        hueBar = addSlider(root, "Hue", 360);
        saturationBar = addSlider(root, "Saturation", 100);
        valueBar = addSlider(root, "Value", 100);

        LinearLayout buttons = new LinearLayout(context);
        Button more = new Button(context);
        more.setText("More");
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (switchPickerListener != null) {
                    switchPickerListener.onSwitchPicker(currentColor());
                }
            }
        });
        Button cancel = new Button(context);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        Button ok = new Button(context);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (colorPickedListener != null) {
                    int color = currentColor();
                    colorPickedListener.onColorPicked(color, String.format("#%06X", color & 0xFFFFFF));
                }
            }
        });
        buttons.addView(more);
        buttons.addView(cancel);
        buttons.addView(ok);
        root.addView(buttons);
        setContentView(root);
        updateViews();
    }

    private SeekBar addSlider(LinearLayout root, String label, int max) {
        TextView title = new TextView(getContext());
        title.setText(label);
        root.addView(title);
        SeekBar bar = new SeekBar(getContext());
        bar.setMax(max);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    hsv[0] = hueBar.getProgress();
                    hsv[1] = saturationBar.getProgress() / 100f;
                    hsv[2] = valueBar.getProgress() / 100f;
                    updateViews();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        root.addView(bar);
        return bar;
    }

    private void updateViews() {
        if (preview == null) {
            return;
        }
        int color = currentColor();
        preview.setBackgroundColor(color);
        hexText.setText(String.format("#%06X", color & 0xFFFFFF));
        hueBar.setProgress(Math.round(hsv[0]));
        saturationBar.setProgress(Math.round(hsv[1] * 100));
        valueBar.setProgress(Math.round(hsv[2] * 100));
    }
}
