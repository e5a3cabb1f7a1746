/*
 * A full-screen popup that shows the color_tip_popup layout with the PopupAnimation style; a tap
 * anywhere on its content dismisses it.
 */
package org.dradenex.coloring.book.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import org.dradenex.coloring.book.R;

/**
 * The colouring tip over the editor; a tap closes it.
 */
public class ColorTipPopup extends PopupWindow {

    public ColorTipPopup(Context context) {
        // Inflated without a parent, so the layout root's own params are ignored; the MATCH_PARENT
        // sizes make the popup cover the window it is shown over.
        super(LayoutInflater.from(context).inflate(R.layout.color_tip_popup, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setAnimationStyle(R.style.PopupAnimation);
        getContentView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }
}
