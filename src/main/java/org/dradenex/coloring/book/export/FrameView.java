/*
 * Composes a source picture and an optional frame overlay into an offscreen square bitmap as wide
 * as the screen, then scales that bitmap onto the view, which measures itself square. Each draw
 * repaints the buffer and starts any missing Picasso load, with flags so only one request per
 * image is pending. The load callbacks store the result and invalidate, so a later draw shows it.
 * getDestBmp repaints the same buffer for export, and the path setters cancel loads and drop old
 * images when the path changes.
 */
package org.dradenex.coloring.book.export;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import org.dradenex.coloring.book.util.DisplayUtils;

public class FrameView extends ImageView {

    /**
     * Fixed offscreen buffer; onDraw and getDestBmp both paint into it, so each call overwrites
     * the previous content.
     */
    private Bitmap destBitmap;
    private Canvas destCanvas;
    private String srcPath;
    private String framePath;
    private FrameOverlay frameOverlay;

    private boolean loadingSrc = false;
    private boolean loadingFrame = false;
    private Bitmap srcBitmap;
    /**
     * Buffer size, set from the screen width in init, not the view's laid-out size.
     */
    private int viewWidth = 0;
    private int viewHeight = 0;
    private Paint bitmapPaint = new Paint();
    private Paint borderPaint = new Paint();

    public FrameView(Context context) {
        super(context);
        init();
    }

    public FrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FrameView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * New API
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FrameView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setFilterBitmap(true);
        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeCap(Paint.Cap.ROUND);
        borderPaint.setStrokeJoin(Paint.Join.ROUND);
        borderPaint.setStrokeWidth(DisplayUtils.dpToPx(getContext(), 2.0F));
        borderPaint.setColor(0xFFFF4081);
        // Height copies width, so the buffer is square; a 1080-pixel-wide screen gives 1080x1080
        // at four bytes per pixel, about 4.7 MB.
        viewWidth = DisplayUtils.getScreenWidth(getContext());
        viewHeight = viewWidth;
        destBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        destCanvas = new Canvas(destBitmap);
    }

    private void drawContent(Canvas canvas) {
        // Clears the whole buffer first, since it is reused between draws.
        canvas.drawColor(0xFFF5F5F5);
        int inset = 0;
        if (!TextUtils.isEmpty(srcPath)) {
            // Requests only when there is no usable bitmap and none pending; a failed load clears
            // the flag so the next draw retries.
            if ((srcBitmap == null || srcBitmap.isRecycled()) && !loadingSrc) {
                loadingSrc = true;
                Picasso.with(getContext()).load(srcPath).centerInside()
                        .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).resize(viewWidth, viewHeight)
                        .config(Bitmap.Config.RGB_565)
                        .into(srcCallback);
            }
        }
        if (frameOverlay == null && !TextUtils.isEmpty(framePath) && viewWidth > 0 && viewHeight > 0) {
            frameOverlay = FrameOverlay.parse(framePath, viewWidth, viewHeight);
        }
        if (frameOverlay != null && frameOverlay.bitmap == null && !loadingFrame) {
            loadingFrame = true;
            RequestCreator request;
            // Known overlay dimensions give its scaled size; otherwise the frame is center-cropped
            // to the buffer without being enlarged.
            if (frameOverlay.width > 0 && frameOverlay.height > 0) {
                request = Picasso.with(getContext()).load(frameOverlay.url).centerCrop()
                        .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                        .resize(frameOverlay.getScaledWidth(), frameOverlay.getScaledHeight());
            } else {
                request = Picasso.with(getContext()).load(frameOverlay.url).centerCrop()
                        .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                        .resize(viewWidth, viewHeight).onlyScaleDown();
            }
            request.transform(frameOverlay).into(frameCallback);
        }
        if (frameOverlay != null) {
            // The source is shrunk by the overlay's padding on every side so it sits inside that
            // padding.
            inset = frameOverlay.getPadding();
        }
        drawSourceInset(canvas, inset);
        if (frameOverlay != null) {
            frameOverlay.drawScaled(canvas, viewWidth, viewHeight);
        }
        // The selection border goes into the buffer too, so an export taken while selected
        // includes it.
        if (isSelected()) {
            canvas.drawRect(0, 0, viewWidth, viewHeight, borderPaint);
        }
    }

    /**
     * Scales the source into the buffer rectangle shrunk by inset, e.g. inset 20 on a 1080 buffer
     * gives 20 to 1060, with filtering smoothing the scaled image. Skipped until loaded or once
     * recycled.
     */
    public void drawSourceInset(Canvas canvas, int inset) {
        if (srcBitmap != null) {
            if (srcBitmap.isRecycled()) {
                return;
            }
            canvas.drawBitmap(srcBitmap, null, new Rect(inset, inset, viewWidth - inset, viewHeight - inset), bitmapPaint);
        }
    }

    /**
     * Kept in fields because Picasso holds a Target only weakly; these same instances are what
     * cancelRequest matches in the setters.
     */
    private Target srcCallback = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            srcBitmap = bitmap;
            loadingSrc = false;
            invalidate();
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            loadingSrc = false;
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    };

    private Target frameCallback = new Target() {

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            if (frameOverlay != null) {
                frameOverlay.setBitmap(bitmap);
            }
            loadingFrame = false;
            invalidate();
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
     * Repaints the buffer with whatever is loaded now and returns the buffer itself, which later
     * draws overwrite.
     */
    public Bitmap getDestBmp() {
        if (destCanvas != null) {
            drawContent(destCanvas);
        }
        return destBitmap;
    }

    public String getFramePath() {
        return framePath;
    }

    public String getSrcPath() {
        return srcPath;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The buffer is repainted, then stretched over the whole canvas on top of anything
        // ImageView drew.
        drawContent(destCanvas);
        canvas.drawBitmap(destBitmap, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), bitmapPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Takes the smaller measured side for both, e.g. 1080x1500 becomes 1080x1080, matching the
        // square buffer.
        int dim = Math.min(getMeasuredWidth(), getMeasuredHeight());
        setMeasuredDimension(dim, dim);
    }

    public void setFramePath(String path) {
        // An empty or different path releases the old overlay and cancels its load. A new one is
        // then built, unless the same path keeps its overlay, whenever the view size is positive.
        if (TextUtils.isEmpty(path) || !path.equals(framePath)) {
            // The queued redraw is what starts loading the new overlay's image.
            invalidate();
            Picasso.with(getContext()).cancelRequest(frameCallback);
            loadingFrame = false;
            if (frameOverlay != null) {
                frameOverlay.release();
            }
            frameOverlay = null;
        }
        this.framePath = path;
        if (frameOverlay == null && viewWidth > 0 && viewHeight > 0) {
            frameOverlay = FrameOverlay.parse(framePath, viewWidth, viewHeight);
        }
    }

    public void setSrcPath(String srcPath) {
        // Null to null does nothing. An empty or different path cancels a load still running and
        // recycles the old bitmap so the next draw loads the new one.
        if (srcPath == null && this.srcPath == null) {
            return;
        }
        if (TextUtils.isEmpty(srcPath) || !srcPath.equals(this.srcPath)) {
            invalidate();
            Picasso.with(getContext()).cancelRequest(srcCallback);
            loadingSrc = false;
            if (srcBitmap != null) {
                srcBitmap.recycle();
            }
            srcBitmap = null;
        }
        this.srcPath = srcPath;
    }
}
