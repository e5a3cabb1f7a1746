/*
 * A SeekBar whose progress holds HSV value scaled to its max. setProgressByColor takes a colour's
 * value and moves the thumb, and ColorHueSlider.attachValueSlider installs the shared listener
 * that reports drags.
 */
package org.dradenex.coloring.book.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Value (brightness) slider: progress 0..max stands for value 0..1.
 * Attached to a ColorHueSlider, which reads it.
 */
public class ColorValueSlider extends SeekBar {

    public ColorValueSlider(Context context) {
        super(context);
    }

    public ColorValueSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorValueSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setProgressByColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // With a max of 100, a colour of value 0.25 sets progress 25, which combinedColor later
        // reads back as 25 / 100.
        setProgress(Math.round(hsv[2] * getMax()));
    }
}
