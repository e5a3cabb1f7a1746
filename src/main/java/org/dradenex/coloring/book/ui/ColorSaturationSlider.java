/*
 * A SeekBar whose progress holds HSV saturation scaled to its max. setProgressByColor takes a
 * colour's saturation and moves the thumb, and ColorHueSlider.attachSaturationSlider installs the
 * shared listener that reports drags.
 */
package org.dradenex.coloring.book.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Saturation slider: progress 0..max stands for saturation 0..1.
 * Attached to a ColorHueSlider, which reads it.
 */
public class ColorSaturationSlider extends SeekBar {

    public ColorSaturationSlider(Context context) {
        super(context);
    }

    public ColorSaturationSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorSaturationSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setProgressByColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // With a max of 100, a colour of saturation 0.5 sets progress 50. The change is not from
        // the user, so the hue slider's listener does not report it.
        setProgress(Math.round(hsv[1] * getMax()));
    }
}
