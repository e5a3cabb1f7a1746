/*
 * A hue SeekBar that also serves as the hub of a three-slider HSV picker. The attach methods store
 * the saturation and value sliders and give them this slider's listener, so a user drag on any of
 * the three recomputes combinedColor and reports it. Each slider's setProgressByColor moves only
 * its own thumb from a colour, and because that is not a user change, nothing is reported.
 */
package org.dradenex.coloring.book.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Hue slider, 0..360 degrees. Saturation and value come from the attached sliders; a drag on any
 * of the three reports the combined HSV colour to the listener.
 */
public class ColorHueSlider extends SeekBar {

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    private OnColorChangedListener colorListener;

    private ColorSaturationSlider saturationSlider;

    private ColorValueSlider valueSlider;

    /**
     * One instance is shared by all three sliders. It ignores which seekBar changed, because
     * combinedColor reads all three.
     */
    private final OnSeekBarChangeListener sliderListener = new OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only a drag reports: setProgressByColor must not feed a half-synced colour back.
            if (fromUser && colorListener != null) {
                colorListener.onColorChanged(combinedColor());
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    public ColorHueSlider(Context context) {
        super(context);
        init();
    }

    public ColorHueSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ColorHueSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // A max of 360 makes each step of progress one degree.
        setMax(360);
        // Seven stops are made at 0, 60, and so on up to 360 degrees. The last stop is red again,
        // so the track ends where it began.
        int[] hues = new int[7];
        for (int i = 0; i < hues.length; i++) {
            hues[i] = Color.HSVToColor(new float[]{i * 60f, 1f, 1f});
        }
        setProgressDrawable(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, hues));
        setOnSeekBarChangeListener(sliderListener);
    }

    private int combinedColor() {
        // A slider that is not attached counts as 1, so a lone hue slider yields pure hues;
        // progress 120, for example, gives full green.
        float saturation = saturationSlider == null ? 1f : saturationSlider.getProgress() / (float) saturationSlider.getMax();
        float value = valueSlider == null ? 1f : valueSlider.getProgress() / (float) valueSlider.getMax();
        // Progress is scaled by getMax, so the hue stays correct if the max is changed later.
        return Color.HSVToColor(new float[]{getProgress() * 360f / getMax(), saturation, value});
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        colorListener = listener;
    }

    public void attachSaturationSlider(ColorSaturationSlider slider) {
        saturationSlider = slider;
        // This replaces any listener the slider already had, since a SeekBar holds only one.
        slider.setOnSeekBarChangeListener(sliderListener);
    }

    public void attachValueSlider(ColorValueSlider slider) {
        valueSlider = slider;
        slider.setOnSeekBarChangeListener(sliderListener);
    }

    public void setProgressByColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // A colour with hue 180 sets progress to round(180 * 360 / 360) = 180.
        setProgress(Math.round(hsv[0] * getMax() / 360f));
    }
}
