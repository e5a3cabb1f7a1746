/*
 * Composes a source image, a list of collage items and an optional frame overlay, either onto a
 * caller's canvas or into a fresh bitmap. Images are fetched lazily: each render starts an
 * asynchronous Picasso load for whatever is missing, with loading flags so only one request per
 * image is pending. The load callbacks store the bitmap and ask the host to invalidate, so a later
 * render can draw it. The path setters and release methods recycle bitmaps and cancel loads, so
 * the next render fetches again. Touch lookups pick the item under a point and set its drag mode.
 */
package org.dradenex.coloring.book.export;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.util.Iterator;
import java.util.LinkedList;

import org.dradenex.coloring.book.R;
import org.dradenex.coloring.book.util.DisplayUtils;

public class CollageRenderer {

    private CollageHost host;
    private int viewWidth;
    private int viewHeight;

    private String sourcePath;
    private String framePath;
    private Bitmap sourceBitmap;
    /**
     * Drawn in list order, so later items appear on top; findItemAt searches from the end for the
     * same reason.
     */
    LinkedList<CollageItem> items = new LinkedList<CollageItem>();
    private FrameOverlay frame;
    /**
     * Set while a request is pending so render does not queue a new one on every call; the
     * callbacks clear them on success or failure.
     */
    private boolean loadingSource = false;
    private boolean loadingFrame = false;
    private Context context;
    private Paint paint = new Paint();
    Matrix matrix = new Matrix();
    final float[] matrixValues = new float[9];

    /**
     * With a canvas it draws there and returns null; with null it draws into a new viewWidth by
     * viewHeight ARGB_8888 bitmap and returns that. Any exception is logged after a GC request and
     * yields null.
     */
    public Bitmap render(Context context, Canvas mainCanvas) {
        try {
            Bitmap bitmap = null;
            Canvas canvas = mainCanvas;
            if (canvas == null) {
                bitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
                canvas = new Canvas(bitmap);
            }
            int inset = 0;
            if (!TextUtils.isEmpty(sourcePath)) {
                // A failed load clears the flag without storing a bitmap, so the next render
                // retries.
                if ((sourceBitmap == null || sourceBitmap.isRecycled()) && !loadingSource) {
                    loadingSource = true;
                    // centerInside with resize fits the image inside the view keeping its aspect
                    // ratio, e.g. 2000x1000 into 1080x1080 gives 1080x540. Both memory-cache
                    // policies are off, so the bitmap is not shared through Picasso's cache and
                    // this class can recycle it; RGB_565 takes two bytes per pixel instead of
                    // four.
                    Picasso.with(context).load(sourcePath).centerInside()
                            .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).resize(viewWidth, viewHeight)
                            .config(Bitmap.Config.RGB_565)
                            .into(sourceCallback);
                }
            }
            // Re-parsed here when releaseBitmaps dropped the frame while framePath is still set.
            if (frame == null && !TextUtils.isEmpty(framePath)) {
                frame = FrameOverlay.parse(framePath, viewWidth, viewHeight);
            }

            if (frame != null && frame.bitmap == null && !loadingFrame) {
                loadingFrame = true;
                RequestCreator request;
                // Known frame dimensions crop to the overlay's scaled size; otherwise the image is
                // center-cropped to the view, and onlyScaleDown keeps smaller images from being
                // enlarged.
                if (frame.width > 0 && frame.height > 0) {
                    request = Picasso.with(context).load(frame.url).centerCrop()
                            .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                            .resize(frame.getScaledWidth(), frame.getScaledHeight());
                } else {
                    request = Picasso.with(context).load(frame.url).centerCrop()
                            .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                            .resize(viewWidth, viewHeight).onlyScaleDown();
                }
                request.transform(frame).into(frameCallback);
            }

            if (frame != null) {
                // With a frame, the paper drawable is stretched over the whole view and the source
                // is inset by 6dp (via dpToPx) so the paper shows around it; without one the inset
                // stays 0.
                canvas.drawBitmap(((BitmapDrawable) context.getResources().getDrawable(R.drawable.paper)).getBitmap(),
                        null
                        , new Rect(0, 0, viewWidth, viewHeight), paint);
                inset = DisplayUtils.dpToPx(context, 6.0F);
            }

            drawSource(canvas, null, inset);
            Iterator<CollageItem> iter = items.iterator();
            while (iter.hasNext()) {
                CollageItem item = iter.next();
                item.draw(canvas);
            }
            if (frame != null) {
                frame.drawScaled(canvas, viewWidth, viewHeight);
            }
            return bitmap;
        } catch (Exception e) {
            System.gc();
            Log.e("Collage", e.getMessage(), e);
        }
        return null;
    }

    public CollageItem findItemAt(float x, float y) {
        return findItemAt(x, y, true);
    }

    /**
     * Returns the hit item or null, setting Move for an inside hit (32) and Grow for any other
     * hit. With selectPriority the active item is tested first, so it wins over items drawn above
     * it, and the loop then skips active items; without it every item is tested from the topmost
     * down.
     */
    public CollageItem findItemAt(float x, float y, boolean selectPriority) {
        CollageItem selected = findSelectedItem();
        if (selected != null && selectPriority) {
            int hit = selected.hitTest(x, y);
            // 1 means no hit, 32 means inside the item
            if (hit != 1) {
                selected.setMode(hit == 32 ? CollageItem.DragMode.Move : CollageItem.DragMode.Grow);
                return selected;
            }
        }
        for (int i = items.size() - 1; i >= 0; --i) {
            CollageItem itemTest = items.get(i);
            if (itemTest.isActive() && selectPriority) {
                continue;
            }
            int hit = itemTest.hitTest(x, y);
            if (hit != 1) {
                itemTest.setMode(hit == 32 ? CollageItem.DragMode.Move : CollageItem.DragMode.Grow);
                return itemTest;
            }

        }
        return null;
    }

    public CollageItem findItemAt(MotionEvent ev) {
        return findItemAt(ev, true);
    }

    public CollageItem findItemAt(MotionEvent ev, boolean selectPriority) {
        return findItemAt(ev.getX(), ev.getY(), selectPriority);
    }

    /**
     * Empty; the path setters themselves cancel the loads and drop the bitmaps.
     */
    public void resetState() {
    }

    /**
     * Kept in a field because Picasso holds a Target only weakly; this same instance is what
     * cancelRequest matches in setSourcePath.
     */
    private Target sourceCallback = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            sourceBitmap = bitmap;
            loadingSource = false;
            host.invalidate();
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            loadingSource = false;
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    };

    private Target frameCallback = new Target() {

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            if (frame != null) {
                frame.setBitmap(bitmap);
            }
            loadingFrame = false;
            host.invalidate();
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            loadingFrame = false;
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    };

    /**
     * The sizes fixed here are used for every offscreen bitmap, load resize and draw rectangle.
     */
    public CollageRenderer(CollageHost host, int preferredWidth, int preferredHeight) {
        this.host = host;
        this.context = host.getContext();
        viewWidth = preferredWidth;
        viewHeight = preferredHeight;
        paint.setAntiAlias(true);
        paint.setFilterBitmap(false);
    }

    /**
     * Scales the source into the view rectangle shrunk by inset on every side, e.g. viewWidth 1080
     * with inset 12 gives 12 to 1068. A null paint means the shared one, reset to defaults first.
     * Nothing is drawn before the source loads or after it is recycled.
     */
    public void drawSource(Canvas canvas, Paint paint, int inset) {
        if (sourceBitmap != null) {
            if (sourceBitmap.isRecycled()) {
                return;
            }
            if (paint == null) {
                paint = this.paint;
                paint.reset();
            }
            canvas.drawBitmap(sourceBitmap, null, new Rect(inset, inset, viewWidth - inset, viewHeight - inset), paint);
        }
    }

    /**
     * A null, empty or changed path cancels the pending request and recycles the old bitmap, so
     * the next render loads the new path; the same path keeps its bitmap.
     */
    public void setSourcePath(String path) {
        if (TextUtils.isEmpty(path) || !path.equals(sourcePath)) {
            resetState();
            Picasso.with(context).cancelRequest(sourceCallback);
            loadingSource = false;
            if (sourceBitmap != null) {
                sourceBitmap.recycle();
            }
            sourceBitmap = null;
        }
        this.sourcePath = path;
    }

    /**
     * Takes every active item out of edit mode, then calls cb, or without one pops the back stack
     * down to and including the entry with id 0; that branch needs the host's context to be a
     * FragmentActivity.
     */
    public void finishEditing(CollageCallback cb) {
        Iterator<CollageItem> iter = items.iterator();
        while (iter.hasNext()) {
            CollageItem item = iter.next();
            if (item.isActive()) {
                item.setActive(false);
                item.endEdit();
            }
        }
        if (cb != null) {
            cb.onFinished();
        } else {
            ((FragmentActivity) host.getContext()).getSupportFragmentManager().popBackStack(0, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * With releaseItems true, item bitmaps are released too. The source and frame are always
     * released.
     */
    public void releaseBitmaps(boolean releaseItems) {
        if (releaseItems) {
            Iterator<CollageItem> iter = items.iterator();
            while (iter.hasNext()) {
                CollageItem item = iter.next();
                item.release();
            }
        }
        if (sourceBitmap != null) {
            sourceBitmap.recycle();
        }
        if (frame != null) {
            frame.release();
        }

        // Nulling both makes the next render reload from sourcePath and re-parse framePath.
        sourceBitmap = null;
        frame = null;
    }

    public void release() {
        releaseBitmaps(false);
    }

    public void setFramePath(String path) {
        if (TextUtils.isEmpty(path) || !path.equals(framePath)) {
            resetState();
            Picasso.with(context).cancelRequest(frameCallback);
            loadingFrame = false;
            if (frame != null) {
                frame.release();
            }
            frame = null;

        }
        this.framePath = path;
        // Rebuilt here after any release above; the same path keeps its frame.
        if (frame == null) {
            frame = FrameOverlay.parse(framePath, viewWidth, viewHeight);
        }
    }

    /**
     * First active item in list order, or null; findItemAt uses it for selection priority.
     */
    CollageItem findSelectedItem() {
        Iterator<CollageItem> iter = items.iterator();
        while (iter.hasNext()) {
            CollageItem item = iter.next();
            if (item.isActive())
                return item;
        }
        return null;
    }

}
