/*
 * A custom view that paints a round colour swatch centred in its bounds, in this order: a dark
 * ring when the view is selected, the filled colour, then a thin light-grey outline. setMainColor
 * stores the colour and invalidates the view, so the next onDraw uses it. The selected state is
 * View's own.
 */
package org.dradenex.coloring.book.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round colour swatch. A selected ball is drawn with a dark ring around it.
 */
public class ColorBallView extends View {

    /**
     * White until setMainColor is called.
     */
    private int mainColor = Color.WHITE;

    /**
     * One Paint is reused for all three circles, so each step sets style, width and colour before
     * it draws.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorBallView(Context context) {
        super(context);
    }

    public ColorBallView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorBallView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public int getMainColor() {
        return mainColor;
    }

    public void setMainColor(int color) {
        mainColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The radius fits the shorter side and the ring is a sixth of it. A 120 x 90 view gives cx
        // 60, cy 45, radius 45 and ring 7.5.
        float radius = Math.min(cx, cy);
        float ring = radius / 6f;
        if (isSelected()) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(ring);
            paint.setColor(Color.DKGRAY);
            // A stroke is centred on its path, so a circle of radius 45 - 3.75 = 41.25 with width
            // 7.5 puts its outer edge at 45, the view's edge.
            canvas.drawCircle(cx, cy, radius - ring / 2f, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(mainColor);
        // The fill stops at radius - 2 * ring, which is 45 - 15 = 30, leaving a gap one ring wide
        // inside the selection ring.
        canvas.drawCircle(cx, cy, radius - ring * 2f, paint);
        // A thin outline keeps a white ball visible on a light bar.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        paint.setColor(Color.LTGRAY);
        canvas.drawCircle(cx, cy, radius - ring * 2f, paint);
    }
}
