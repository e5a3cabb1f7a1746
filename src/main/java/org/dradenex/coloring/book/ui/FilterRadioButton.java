package org.dradenex.coloring.book.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.AttributeSet;

/**
 * Line style choice on the filter screen; a radio button of the lineStyleRadioGroup.
 */
public class FilterRadioButton extends AppCompatRadioButton {

    public FilterRadioButton(Context context) {
        super(context);
    }

    public FilterRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FilterRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
