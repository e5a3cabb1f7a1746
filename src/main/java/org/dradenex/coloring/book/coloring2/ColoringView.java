package org.dradenex.coloring.book.coloring2;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * The smooth editor's canvas: a GLSurfaceView running ColoringRenderer. A tap paints the region
 * under it, a drag pans and a pinch zooms; the renderer draws only when asked to.
 */
public class ColoringView extends GLSurfaceView {
    ColoringRenderer renderer;
    private ColoringBook book;
    private GestureDetector gestures;
    private ScaleGestureDetector scaleGestures;

    public ColoringView(Context context, ColoringBook book, PaintListener listener) {
        super(context);
        this.book = book;
        setEGLContextClientVersion(2);
        renderer = new ColoringRenderer(context, this, book, listener);
        setRenderer(renderer);
        setRenderMode(RENDERMODE_WHEN_DIRTY);

        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                renderer.paintAt((int) e.getX(), (int) e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                renderer.pan(distanceX, distanceY);
                return true;
            }
        });
        scaleGestures = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                renderer.zoom(detector.getScaleFactor(), (int) detector.getFocusX(), (int) detector.getFocusY());
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleGestures.onTouchEvent(event);
        if (!scaleGestures.isInProgress()) {
            gestures.onTouchEvent(event);
        }
        return true;
    }

    public void setSelectedColor(int color) {
        renderer.setBrushColor(color);
    }

    public void undo() {
        renderer.undo();
    }

    /**
     * True while the page holds fills that stand, painted now or loaded from its history.
     */
    public boolean hasChanges() {
        return book.getHistory().getCount() > 0;
    }

    /**
     * Saves the history, then exports the painting to the page's share path. The callback may be null.
     */
    public void save(final SaveCallback callback) {
        renderer.save();
        renderer.share(callback == null ? null : new ExportCallback() {
            @Override
            public void onExported(ShareResult result) {
                callback.onSaved(result);
            }

            @Override
            public void onFailed() {
                callback.onFailed();
            }

            @Override
            public void onBusy() {
                callback.onCancelled();
            }
        });
    }
}
