package org.dradenex.coloring.book.export;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import org.dradenex.coloring.book.util.DisplayUtils;

/**
 * Square view that hosts a CollageRenderer the width of the screen and scales its drawing onto
 * whatever size the view was given.
 */
public class CollageView extends View implements CollageHost {
    private int side;
    CollageRenderer renderer;

    public CollageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        side = DisplayUtils.getScreenWidth(context);
        renderer = new CollageRenderer(this, side, side);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.scale(getWidth() / (float) side, getHeight() / (float) side);
        renderer.render(getContext(), canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int dim = Math.min(getMeasuredWidth(), getMeasuredHeight());
        setMeasuredDimension(dim, dim);
    }
}
