/*
 * Contract for an item placed on a collage: on top of the active, reset and finish callbacks it
 * adds hit testing, drawing, a drag mode of none, move or grow, touch handling, edit ending and
 * cleanup.
 */
package org.dradenex.coloring.book.export;

import android.graphics.Canvas;
import android.view.MotionEvent;

public interface CollageItem extends CollageCallback {
    public enum DragMode {
        None, Move, Grow
    }
    
    public int hitTest(float x, float y);
    
    public void draw(Canvas canvas);
    
    public void setMode(DragMode mode);
    
    public boolean onTouchDown(MotionEvent event);
    
    public boolean onTouchMove(MotionEvent event);
    
    public void onTouchUp(MotionEvent event);
    
    public void clear();
    
    public void endEdit();
    
    public void release();
}
