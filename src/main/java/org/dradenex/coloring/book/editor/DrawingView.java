/*
 * Hosts the coloring editor: an OpenGL surface that shows a line drawing, lets the user pan,
 * pinch-zoom and tap regions to fill them, and stores the fills. setDrawing loads an index bitmap
 * on a background task, and analyzeBitmap and loadColormap then fill indexBitmap, colorsBitmap and
 * colors2Bitmap. Each index-map pixel names one of 4096 cells, and each cell holds a 64-bit value
 * split across the two 64x64 color bitmaps. Touches become paintAt calls that change those bitmaps
 * and push history entries. The Renderer, on the GL thread, burns the color maps through
 * burnProgram into an offscreen framebuffer, then draws that result with the outline through
 * previewProgram using the shared pan, scale and reveal fields. save writes the color maps plus a
 * JPEG rendered on the GL thread while the caller waits.
 */
package org.dradenex.coloring.book.editor;

import static android.opengl.GLES20.*;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.dradenex.coloring.book.R;
import org.dradenex.coloring.book.colorpicker.ColorPalette;
import org.dradenex.coloring.book.colorpicker.RecentPaletteFragment;
import org.dradenex.coloring.book.library.LibraryItem;
import org.dradenex.coloring.book.library.LibraryManager;
import org.dradenex.coloring.book.util.AppDataSaver;
import org.dradenex.coloring.book.util.DrawingCodec;
import org.dradenex.coloring.book.util.EglSetup;
import org.dradenex.coloring.book.util.Framebuffer;
import org.dradenex.coloring.book.util.FullScreenQuad;

public class DrawingView extends GLSurfaceView implements DrawingCodec {
    private static final String TAG = "DrawingView";

    /**
     * Edge length in pixels of the square preview that save renders and encodes as JPEG; with 800
     * the read-back buffer is 800*800*4 = 2,560,000 bytes.
     */
    public static int TEXTURE_SIZE = 800;
    /** indexed color texture */
    int indexTexture;
    /** basic colors texture */
    int colorsTexture;
    /** secondary colors texture */
    int colors2Texture;
    /** gradients texture */
    int gradientsTexture;
    /** program to render to burn texture */
    int burnProgram;
    /** program to render final image with paper effect */
    int previewProgram;
    /** color indices */
    Bitmap indexBitmap;
    /** basic colors */
    Bitmap colorsBitmap;
    /** secondary colors */
    Bitmap colors2Bitmap;
    /** full screen quad */
    FullScreenQuad screenQuad;
    /** framebuffer for offscreen burning pass */
    Framebuffer framebuffer;
    /** library item */
    LibraryItem drawing;
    /** bitmap housing color cursor */
    View colorPreview;
    /** gestures */
    ScaleGestureDetector scaleDetector;
    GestureDetector gestureDetector;

    /**
     * Per-cell size from analyzeBitmap, clamped to 2..127, or 0 for indices that never appear in
     * the index map; packCell stores it in the upper word of painted paletted cells.
     */
    int[] cellSizes = new int[64*64];
    double[] weights = new double[64*64];

    /** current selected color configuration */
    long currentColor = -1L;
    /**
     * Starts as all 64 bits set, so a tap before any color is chosen paints 0xffffffff in the
     * lower half: opaque white, stored as a plain color.
     */
    int brushSize = 3;

    /** temporary array */
    int[] tmpIndices = new int[64*64];

    /** drawing name used to load the outline texture */
    String drawingName;

    /** last touch X */
    float lastTouchX = 0;
    /** last touch Y */
    float lastTouchY = 0;

    /** touch down X */
    float downX = 0;
    /** touch down Y */
    float downY = 0;

    /** shortly TRUE when user performs drawing action */
    boolean tapCandidate = true;

    /**
     * Pan offset of the drawing in screen pixels, added by drags and pinches and turned into
     * clip-space units in onDrawFrame.
     */
    float panX = 0;
    float panY = 0;
    /**
     * Pan position that animateToFit returns to; setPan sets it together with the current pan.
     */
    float panStartX = 0;
    float panStartY = 0;
    /**
     * Reveal center in 0..1 map units plus progress and radius, handed unchanged to the preview
     * shader's reveal uniform; paintAt moves the center to the painted point.
     */
    float revealX = 0.5f;
    float revealY = 0.5f;
    float revealProgress = 0;
    float revealRadius = 1;
    /**
     * Zoom factor; pinching keeps it between 0.5 and 6, and animateToFit brings values below 1
     * back to 1.
     */
    float scale = 1;

    /** drawing history */
    ArrayList<HistoryEntry> history = new ArrayList<HistoryEntry>();
    /** entries from this index on can be redone */
    int historyIndex;

    double[] scratchA = new double[64*64];
    double[] scratchB = new double[64*64];

    /** TRUE while animating zoom back to fit */
    boolean animating;

    /** sometimes user holds finger on screen, but don't want to draw anything */
    boolean longPressed;

    /** color user holds, will be used as current color */
    long pendingColor;

    /**
     * GL id of the outline texture; it stays 0 until drawingName is set and loading succeeds, and
     * onDrawFrame draws only the background while it is 0.
     */
    int outlineTexture;

    /** first view to fade out after requesting rendering */
    View fadingView;

    /**
     * Clears EglSetup.sharedContext before configuring and keeps the EGL context across pauses, so
     * textures created on the GL thread survive onPause.
     */
    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        EglSetup.sharedContext = EGL10.EGL_NO_CONTEXT;
        setPreserveEGLContextOnPause(true);
        setup(context, true, 0 , 0);
    }

    /**
     * Wires gesture detection and GL setup; RENDERMODE_WHEN_DIRTY means a frame is drawn only
     * after requestRender, which is why every state change below calls it.
     */
    private void setup(Context context, boolean translucent, int depth, int stencil) {
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                super.onLongPress(e);
                // Entering long-press mode switches onTouchEvent to color picking: the preview is
                // shown and grown from 0 to 1, and updateCursor samples the cell under the finger.
                longPressed = true;
                if (colorPreview != null) {
                    colorPreview.setAlpha(1);
                    animateScale(0, 1);
                }
                updateCursor(e);
            }
        });
        // Setup the View with an EGLConfig
        if (translucent) {
            // A translucent surface format lets views beneath the GL surface show through until
            // the first frame covers them.
            this.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        }
        EglSetup.configure(this, translucent, depth, stencil);
        setRenderer(new Renderer());
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    /**
     * Try harder to get Activity
     */
    private Activity getActivity() {
        Context context = getContext();
        while(context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity)context;
            }
            context = ((ContextWrapper)context).getBaseContext();
        }
        return null;
    }

    /**
     * Animate back to fit when zoomed out below 1.
     */
    private void animateToFit() {
        // Runs only when zoomed out below 1: pan and scale are animated together over 300 ms to
        // panStart and scale 1, and animating blocks touch input until the animation ends or is
        // cancelled.
        if (scale < 1) {
            // animate to fit exactly
            animating = true;
            TypeEvaluator<float[]> evaluator = new TypeEvaluator<float[]>() {
                // Interpolates the three-element {panX, panY, scale} vector linearly, one
                // component at a time.
                public float[] interpolate(float fraction, float[] startValue, float[] endValue) {
                    return new float[] {
                            startValue[0] + (endValue[0] - startValue[0]) * fraction,
                            startValue[1] + (endValue[1] - startValue[1]) * fraction,
                            startValue[2] + (endValue[2] - startValue[2]) * fraction
                    };
                }
                
                @Override
                public float[] evaluate(float fraction, float[] startValue, float[] endValue) {
                    return interpolate(fraction, startValue, endValue);
                }
            };
            ValueAnimator va = ValueAnimator.ofObject(evaluator,
                    new float[]{panX, panY, scale},
                    new float[]{panStartX, panStartY, 1});
            va.setDuration(300);
            va.setInterpolator(new AccelerateDecelerateInterpolator());
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator va) {
                    float[] val = (float[]) va.getAnimatedValue();
                    panX = val[0];
                    panY = val[1];
                    scale = val[2];
                    requestRender();
                }
            });
            va.addListener(new ValueAnimator.AnimatorListener() {
                @Override
                public void onAnimationCancel(Animator animator) {
                    animating = false;
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    animating = false;
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                    // left blank
                }

                @Override
                public void onAnimationStart(Animator animator) {
                    // left blank
                }
            });
            va.start();
        }
    }

    /**
     * Extract color index from position in indexBitmap.
     */
    public int colorIndexAt(int x, int y) {
        int pixelColor = indexBitmap.getPixel(x ,y);

        // Additive precedence makes the shift 18 bits, the same as the (4 + 14) form in
        // analyzeBitmap; the two fields occupy disjoint bits, so OR and + agree.
        int ret = ((pixelColor & 0xfc0000) >> 4 + 14) | ((pixelColor & 0xfc00) >> 4);
        Log.d(TAG, "idx " + x + " " + y + " "+ Integer.toHexString(pixelColor)+
                " => " + Integer.toHexString(ret));
        return ret;
    }

    /**
     * Get pixel as 32int.
     */
    int readPixel(Bitmap bitmap, int x, int y) {
        // Reads through the shared one-element pixels array, so the result is valid only until the
        // next readPixel or writePixel.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), x, y, 1, 1);
        return pixels[0];
    }

    int[] pixels = {0};
    /**
     * Queued to the GL thread because GL objects may be deleted only there. Zeroed texture ids let
     * onDrawFrame recreate textures if bitmaps return, and the bitmaps are recycled and nulled,
     * which makes onTouchEvent ignore input. Exceptions are only logged.
     */
    void releaseGl() {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "release fbo");
                try {
                    framebuffer.release();
                    framebuffer = null;
                    int[] textures = new int[] {indexTexture, colorsTexture, colors2Texture, gradientsTexture };
                    GLES20.glDeleteTextures(textures.length, textures, 0);
                    indexTexture = 0;
                    colorsTexture = 0;
                    colors2Texture = 0;
                    gradientsTexture = 0;
                    Log.d(TAG, "release textures");

                    if (indexBitmap != null) {
                        indexBitmap.recycle();
                    }
                    if (colorsBitmap != null) {
                        colorsBitmap.recycle();
                    }
                    if (colors2Bitmap != null) {
                        colors2Bitmap.recycle();
                    }
                    indexBitmap = null;
                    colorsBitmap = null;
                    colors2Bitmap = null;
                } catch(Exception e) {
                    Log.d(TAG, e.getMessage(), e);
                }
            }
        });
    }

    public void animateScale(float from, float to) {
        // Scales the color preview in X and Y together over 300 ms.
        ObjectAnimator sca = ObjectAnimator.ofFloat(colorPreview, "scaleX", from, to);
        sca.setDuration(300);
        sca.setInterpolator(new AccelerateDecelerateInterpolator());
        sca.start();
        ObjectAnimator scb = ObjectAnimator.ofFloat(colorPreview, "scaleY", from, to);
        scb.setDuration(300);
        scb.setInterpolator(new AccelerateDecelerateInterpolator());
        scb.start();
    }

    /**
     * Colorize pixel under given position.
     */
    public void paintAt(int x, int y, long color) {
        if (x < 0 || x >= indexBitmap.getWidth() || y < 0|| y >= indexBitmap.getHeight()) {
            return;
        }

        int idx = colorIndexAt(x, y);
        long oldColor = readCell(idx),
                newColor = color & 0xffffffffL;
        // Example: a cell holding 0xffff0000 tapped again with 0xffff0000 returns here, but
        // 0x80000005 on a cell already holding 0x80000005 continues.
        if ((oldColor & 0xffffffffL) == (newColor & 0xffffffffL) && (newColor & 0xff000000L) != bias32) {
            return; // identical
        }
        if ((newColor & 0xff000000L) == 0xff000000L) {
            // plain opaque color
            newColor |= 0xffffffff00000000L;
        } else {
            newColor |= ((long)packCell(x, y, idx)) << 32;
        }

        writeCell(idx, newColor);

        // A new edit after undos discards every entry from historyIndex on, so redo cannot replay
        // a branch that no longer matches the bitmaps.
        if (canRedo()) {
            while(history.size() > historyIndex) {
                history.remove(historyIndex);
            }
        }
        history.add(new HistoryEntry(idx, oldColor, newColor));
        historyIndex = history.size();

        revealX = x / (float) indexBitmap.getWidth();
        revealY = y / (float) indexBitmap.getHeight();
        revealProgress = 0;
        revealProgress = 1;
        revealRadius = 1;
    }

    /**
     * Lowest byte is x scaled to 0..255, bit 15 is set,
     * third byte is cell size + 128,
     * upper byte is y scaled to 0..255.
     */
    int packCell(int x, int y, int idx) {
        int cellSize = cellSizes[idx];
        return ((x * 0x100 / indexBitmap.getWidth()) | 0x8000)
                | ((cellSize + 128) << 16)
                | ((y * 0x100 / indexBitmap.getHeight()) << 24);
    }

    /**
     * Alpha byte marking a palette-indexed color rather than a plain one.
     */
    public static final long bias32 = 0x80000000L;

    /**
     * Store a cell's 64-bit value: lower half in colorsBitmap, upper half in colors2Bitmap.
     */
    private void writeCell(int idx, long newColor) {
        writePixel(colorsBitmap, idx % 64, idx / 64, (int) newColor);
        writePixel(colors2Bitmap, idx % 64, idx / 64, (int) (newColor >>> 32));
    }

    /**
     * Read a cell's 64-bit value from both color bitmaps.
     */
    private long readCell(int idx) {
        // Both halves are masked or shifted into place, so a negative lower int cannot sign-extend
        // into the upper word.
        return (readPixel(colorsBitmap, idx % 64, idx / 64) & 0xffffffffL)
                | (((long) readPixel(colors2Bitmap, idx % 64, idx / 64)) << 32);
    }

    void writePixel(Bitmap bitmap, int x, int y, int color) {
        // Reuses the one-element scratch array also used by readPixel.
        pixels[0] = color;
        bitmap.setPixels(pixels, 0, bitmap.getWidth(), x, y, 1, 1);
    }

    /**
     * Get cell value at map position, 0 outside the map. Might return low alpha paletted color,
     * that should be catched up showing color picker.
     */
    public long colorAt(int x, int y) {
        if (x < 0 || x >= indexBitmap.getWidth() || y < 0 || y >= indexBitmap.getHeight()) {
            return 0;
        }
        int index = colorIndexAt(x, y);
        return readCell(index);
    }

    /**
     * One undoable edit: the cell index with its full 64-bit values before and after, which undo
     * and redo write back with writeCell.
     */
    static class HistoryEntry {
        int index;
        long oldValue;
        long newValue;

        public HistoryEntry(int index, long oldValue, long newValue) {
            this.index = index;
            this.oldValue = oldValue;
            this.newValue = newValue;
        }
    }

    /**
     * Measure the extent of each color index on a downscaled copy to compute cell sizes,
     * then keep the bitmap as index map.
     */
    Bitmap analyzeBitmap(Bitmap original) {
        final int pixelCount = 8;
        int scaledWidth = original.getWidth() / pixelCount;
        int scaledHeight = original.getHeight() / pixelCount;
        Bitmap small = Bitmap.createScaledBitmap(original, scaledWidth, scaledHeight, false);

        int[] fpixels = new int[scaledWidth * scaledHeight];
        small.getPixels(fpixels, 0, scaledWidth, 0, 0, scaledWidth, scaledHeight);
        small.recycle();

        int[] left = new int[64*64],
                right = new int[64*64],
                top = new int[64*64],
                bottom = new int[64*64];
        // The sentinel values mark indices that never occur; the left check below leaves their
        // cellSizes at 0.
        Arrays.fill(left, Integer.MAX_VALUE);
        Arrays.fill(right, Integer.MIN_VALUE);
        Arrays.fill(top, Integer.MAX_VALUE);
        Arrays.fill(bottom, Integer.MIN_VALUE);

        int index = 0;
        for (int y = 0; y < scaledHeight; y++) {
            for (int x = 0; x < scaledWidth; x++) {
                int pixel = fpixels[index];
                int colorIdx = ((pixel & 0xfc0000) >> (4 + 14)) + ((pixel & 0xfc00) >> 4);
                if (x < left[colorIdx]) {
                    left[colorIdx] = x;
                }
                if (x > right[colorIdx]) {
                    right[colorIdx] = x;
                }
                if (y < top[colorIdx]) {
                    top[colorIdx] = y;
                }
                if (y > bottom[colorIdx]) {
                    bottom[colorIdx] = y;
                }
                index++;
            }
        }

        {
            Arrays.fill(cellSizes, 0);
            for (int i = 0; i < 64 * 64; i++) {
                if (left[i] != Integer.MAX_VALUE) {
                    int w = right[i] - left[i];
                    int h = bottom[i] - top[i];
                    int size = (int) (127 * (float) Math.max(w, h) / scaledWidth * 0.6);
                    if (size < 2) {
                        size = 2;
                    }
                    if (size > 127) {
                        size = 127;
                    }
                    cellSizes[i] = size;
                }
            }
        }

        Log.d(TAG, "analyzing done");
        indexBitmap = original;

        return original;
    }
    
    /**
     * GL-thread callbacks: onSurfaceCreated builds the programs, quad and gradients texture, and
     * onDrawFrame creates any missing textures, then burns and composites each frame.
     */
    class Renderer extends GLES20 implements GLSurfaceView.Renderer {
        @Override
        public void onDrawFrame(GL10 gl) {
            Log.d(TAG, "onDrawFrame");

            // Textures are created lazily here because the bitmaps come from a background task and
            // GL calls must run on this thread; an id of 0 means it has not been created yet.
            if (indexTexture == 0 && indexBitmap != null) {
                indexTexture = AppDataSaver.createTexture(indexBitmap);
            }
            if (colorsTexture == 0 && colorsBitmap != null) {
                colorsTexture = AppDataSaver.createTexture(colorsBitmap);
            }
            if (colors2Texture == 0 && colors2Bitmap != null) {
                colors2Texture = AppDataSaver.createTexture(colors2Bitmap);
            }

            if (framebuffer == null) {
                // The offscreen burn target is allocated once at 2048x2048 and reused each frame;
                // the parameters set linear filtering on the 2D texture bound at this point.
                framebuffer = new Framebuffer(2048, 2048);
                glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            }
            // render quad to texture
            renderBurn(framebuffer);

            // The outline texture is loaded once, on the first frame after setDrawing has set
            // drawingName.
            if (drawingName != null && outlineTexture == 0) {
                outlineTexture = AppDataSaver.loadOutlineTexture(drawingName);
            }

            GLES20.glBindFramebuffer(GL_FRAMEBUFFER, 0);

            // render framebuffer with paper effect
            final int width = getWidth();
            final int height = getHeight();
    
            // Clear
            glViewport(0, 0, width, height);

            int backgroundColor = getResources().getColor(R.color.editor_background);
            // The background resource is an ARGB int; each channel is shifted out and scaled to
            // 0..1, and alpha is forced to 1.
            gl.glClearColor(
                    ((backgroundColor >> 16) & 0xff) / 255.0f,
                    ((backgroundColor >> 8) & 0xff) / 255.0f,
                    ((backgroundColor >> 0) & 0xff) / 255.0f,
                    1);
            gl.glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
            // Until an outline exists only the cleared background is shown, and fadingView is not
            // handled.
            if (outlineTexture == 0) {
                Log.d(TAG, "pdf not yet rendered");
                return;
            }
    
            // render
            GLES20.glUseProgram(previewProgram);
            // The Y aspect is width/height, the same factor that screenToMap divides by, so
            // touches map onto the drawn image.
            glUniform2f(glGetUniformLocation(previewProgram, "aspectRatio"),
                    1, (float) getWidth() / getHeight());
            // Pan is converted from pixels to clip-space units, where the view spans 2 units, so
            // panX = width/2 shifts by half a unit; Y is negated because screen Y grows downward
            // and GL Y grows upward.
            glUniformMatrix4fv(glGetUniformLocation(previewProgram, "viewMatrix"), 1, false,
                    new float[] {
                    scale * 1, 0, 0, panX * 2 / getWidth(),
                    0, scale * 1, 0, - panY * 2 / getHeight(),
                    0, 0, 1, 0,
                    0, 0, 0, 1,
            }, 0);

            glUniform4f(glGetUniformLocation(previewProgram, "reveal"), revealX, revealY,
                    revealProgress, revealRadius);

            // The burn result goes on unit 1 and the outline on unit 0, matching the tex and
            // outline sampler uniforms set below.
            glActiveTexture(GLES20.GL_TEXTURE0 + 1);
            glBindTexture(GL_TEXTURE_2D, framebuffer.getTextureId());

            glActiveTexture(GLES20.GL_TEXTURE0 + 0);
            glBindTexture(GL_TEXTURE_2D, outlineTexture);
            glUniform1i(glGetUniformLocation(previewProgram, "outline"), 0);

            glUniform1i(glGetUniformLocation(previewProgram, "tex"), 1);

            screenQuad.draw();

            // Runs once, on the first frame that draws the outline: the stored view fades out over
            // 300 ms after a 600 ms delay, then is hidden and the activity's tip check runs. The
            // field is cleared first so later frames skip this.
            if (fadingView != null) {
                final View view = fadingView;
                fadingView = null;
                requestRender();
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ObjectAnimator anim = ObjectAnimator.ofFloat(view, "alpha", 1.0f, 0.0f);
                        anim.setDuration(300);
                        anim.setInterpolator(new AccelerateDecelerateInterpolator());
                        anim.start();
                        anim.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {
                                view.setVisibility(GONE);

                                ((EditorActivity) getActivity()).showTipIfNeeded();
                            }

                            @Override
                            public void onAnimationCancel(Animator animator) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animator) {

                            }
                        });
                    }
                }, 600);
            }
        }
    
        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            Log.d(TAG, "onSurfaceChanged");
        }
    
        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            Log.d(TAG, "onSurfaceCreated");
            // Builds the GL objects that depend on the surface; they are rebuilt whenever a new
            // surface is created.
            glDisable(GL_DITHER);
            gl.glClearColor(1, 1, 1, 1);
            gl.glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);

            screenQuad = new FullScreenQuad();
            previewProgram = AppDataSaver.createProgram("screen.vsh", "previewidx.fsh");
            burnProgram = AppDataSaver.createProgram("screen.vsh", "burnidx.fsh");
            gradientsTexture = AppDataSaver.loadTexture("gradients.png");
            // The filtering and repeat wrapping act on the 2D texture bound on the active unit
            // right after gradients.png is loaded.
            glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
            glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
        }
    }

    /**
     * Called from the setDrawing background task. Old color bitmaps are recycled, then both halves
     * are read from the item's PNG; if loading fails or returns null, each missing half becomes a
     * 64x64 bitmap filled with 0xffffffff, so a new drawing starts as all-white plain colors.
     */
    void loadColormap() {
        Log.d(TAG, "load");
        if (colorsBitmap != null) {
            colorsBitmap.recycle();
        }
        if (colors2Bitmap != null) {
            colors2Bitmap.recycle();
        }
        colorsBitmap = null;
        colors2Bitmap = null;
        // try load from png
        try {
            FileInputStream fis = new FileInputStream(drawing.getPngFile());
            Bitmap[] bitmaps = new DrawingLoader().load(fis);
            fis.close();
            if (bitmaps != null) {
                colorsBitmap = bitmaps[0];
                colors2Bitmap = bitmaps[1];
            }
        } catch (IOException e) {
            Log.d(TAG, "failed to load colormap " + drawing.getPngFile() + " exception:" + e);
        }
        if (colorsBitmap == null) {
            colorsBitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
            colorsBitmap.eraseColor(0xffffffff);
        }
        if (colors2Bitmap == null) {
            colors2Bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
            colors2Bitmap.eraseColor(0xffffffff);
        }
        // Non-premultiplied storage keeps RGB bytes independent of alpha, so cells with alpha 0x80
        // or lower keep their exact stored bits instead of having RGB scaled by alpha.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            colorsBitmap.setPremultiplied(false);
            colors2Bitmap.setPremultiplied(false);
        }
    }
    
    /**
     * Convert given screen point to map point.
     * @param screenX screen point
     * @param screenY screen point
     */
    Point screenToMap(float screenX, float screenY) {
        int w = getWidth();
        int h = getHeight();
        float cx = w * 0.5f;
        float cy = h * 0.5f;
        float centeredX = screenX - cx;
        float centeredY = screenY - cy;
        float worldX = (centeredX - panX) / scale;
        float worldY = (centeredY - panY) / scale / ((float) w / h);
        worldX += cx;
        worldY += cy;
        worldX /= w;
        worldY /= h;
        return new Point((int)(worldX * indexBitmap.getWidth()),
            (int)(worldY * indexBitmap.getHeight()));
    }

    public void setPan(float px, float py) {
        Log.d(TAG, "pan " + px + " " + py);
        panX = px;
        panY = py;
        panStartX = px;
        panStartY = py;
        requestRender();
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The pinch focus point acts as the finger position: a pinch whose focus moves 20 px
            // or more from the last focus is no longer a tap.
            final float x = detector.getFocusX();
            final float y = detector.getFocusY();
            if (tapCandidate) {
                // cancel tap if finger moved a bit
                tapCandidate = (x - lastTouchX) * (x - lastTouchX)
                        + (y - lastTouchY) * (y - lastTouchY)
                        < 20.0f * 20.0f;
            }
            final float factor = detector.getScaleFactor();
            // A factor that would push the scale above 6 or below 0.5 is ignored for this event,
            // and lastTouch is not updated.
            if (scale * factor > 6) {
            } else if (scale * factor < 0.5) {
            } else {
                // The focus movement is added to the pan, then the pan is scaled by the same
                // factor as the image, so content moves with the fingers while zooming about the
                // view center.
                panX = (panX + x - lastTouchX) * factor;
                panY = (panY + y - lastTouchY) * factor;
                scale *= factor;
                lastTouchX = x;
                lastTouchY = y;
                requestRender();
            }
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // A pinch hides the color preview and ends any long press, so the preview cannot stay
            // stuck under the fingers.
            tapCandidate = true;
            // keep a new point of focus
            lastTouchX = detector.getFocusX();
            lastTouchY = detector.getFocusY();
            colorPreview.setAlpha(0);
            colorPreview.setScaleX(0);
            colorPreview.setScaleY(0);
            longPressed = false;
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            tapCandidate = false;
            // NaN marks the last point as invalid, so ACTION_MOVE events after a pinch do not pan
            // from a stale focus until the next ACTION_DOWN.
            lastTouchX = Float.NaN;
            lastTouchY = Float.NaN;
            super.onScaleEnd(detector);
            animateToFit();
        }
    }

    /**
     * Set currently drawn color.
     */
    public void setCurrentColor(long color) {
        Log.d(TAG, "setCurrentCOlor " + Long.toHexString(color));
        currentColor = color;
    }

    /**
     * Render the colored drawing into the given framebuffer.
     */
    void renderBurn(final Framebuffer fb) {
        // Draws the full-screen quad through burnProgram into fb with an identity view and a
        // Y-flipping aspect, then binds the default framebuffer again. Units: 1 index map, 2 and 3
        // the two color halves, 4 gradients. Both color bitmaps are uploaded in full on every
        // call, which is how cell edits reach the GPU. Must run on the GL thread.
        fb.bind(true);
        int program = burnProgram;
        GLES20.glUseProgram(program);
        glUniform2f(glGetUniformLocation(program, "aspectRatio"), 1, -1);
        glUniformMatrix4fv(glGetUniformLocation(program, "viewMatrix"), 1, false,
                IDENTITY_MATRIX, 0);

        glActiveTexture(GLES20.GL_TEXTURE2);
        glBindTexture(GL_TEXTURE_2D, colorsTexture);
        // glTexImage2D fills the texture bound on the active unit, so the upload is skipped while
        // no color texture exists, leaving texture 0 unchanged.
        if (colorsTexture != 0) {
            uploadBitmap(colorsBitmap);
        }
        glActiveTexture(GLES20.GL_TEXTURE3);
        glBindTexture(GL_TEXTURE_2D, colors2Texture);
        if (colors2Texture != 0) {
            uploadBitmap(colors2Bitmap);
        }

        glActiveTexture(GLES20.GL_TEXTURE4);
        glBindTexture(GL_TEXTURE_2D, gradientsTexture);

        glActiveTexture(GLES20.GL_TEXTURE1);
        glBindTexture(GL_TEXTURE_2D, indexTexture);

        glUniform1i(glGetUniformLocation(program, "tex"), 1); // indexTexture
        glUniform1i(glGetUniformLocation(program, "colors"), 2); // colors texture
        glUniform1i(glGetUniformLocation(program, "colors2"), 3); // colors2 texture
        glUniform1i(glGetUniformLocation(program, "gradients"), 4); // gradients texture

        screenQuad.draw();

        GLES20.glBindFramebuffer(GL_FRAMEBUFFER, 0);
    }

    /**
     * Swap red and blue channels and upload the bitmap to the bound texture.
     */
    void uploadBitmap(Bitmap bitmap) {
        int[] buf = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(buf, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        for (int i = 0, len = buf.length; i < len; i++) {
            int col = buf[i];
            col &= ~0x00ff00ff;
            col |= ((buf[i] & 0xff) << 16) | ((buf[i] & 0xff0000) >> 16);
            buf[i] = col;
        }
        glTexImage2D(GL_TEXTURE_2D, 0,
                GL_RGBA, bitmap.getWidth(), bitmap.getHeight(), 0, GL_RGBA, GL_UNSIGNED_BYTE,
                IntBuffer.wrap(buf));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Input is swallowed until all three bitmaps are loaded and while the fit animation runs.
        if (indexBitmap == null || colorsBitmap == null || colors2Bitmap == null || animating) {
            return true;
        }
        // The scale detector sees every event first; once a pinch is in progress the event is used
        // only for zooming.
        scaleDetector.onTouchEvent(event);
        if (scaleDetector.isInProgress()) {
            // ignore touches when detector decided it is a scale gesture
            return true;
        }
        final float x = event.getX();
        final float y = event.getY();
        if (!longPressed) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = x;
                    downY = y;
                    lastTouchX = x;
                    lastTouchY = y;
                    tapCandidate = true;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Skips moves that follow a pinch until a fresh ACTION_DOWN sets a real last
                    // point.
                    if (Float.isNaN(lastTouchX) || Float.isNaN(lastTouchY)) {
                        break;
                    }
                    // A press becomes a drag once it strays 20 px or more from the down point;
                    // after that it pans and cannot become a tap again.
                    if (tapCandidate) {
                        // cancel tap if finger moved a bit from where it went down
                        tapCandidate = (x - downX) * (x - downX)
                                + (y - downY) * (y - downY)
                                < 20.0f * 20.0f;
                    }
                    if (!tapCandidate) {
                        // drag screen around
                        tapCandidate = false;
                        panX += x - lastTouchX;
                        panY += y - lastTouchY;
                        lastTouchX = x;
                        lastTouchY = y;
                        requestRender();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Only a press that stayed within 20 px paints, on release, in map coordinates
                    // under the finger.
                    if (tapCandidate) {
                        final Point drawPoint = screenToMap(x, y);
                        paintAt(drawPoint.x, drawPoint.y, currentColor);
                        requestRender();
                    } else {
                        Log.d(TAG, "ignore up, finger moved");
                    }
                    break;
            }
        } else {
            // In long-press mode touches only keep the preview fully visible; movement is handled
            // by updateCursor below.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (colorPreview != null) {
                        colorPreview.setAlpha(1.0f);
                        colorPreview.setScaleX(1.0f);
                        colorPreview.setScaleY(1.0f);
                    }
                    break;
            }
        }
        updateCursor(event);
        // Every release with a preview view broadcasts the color request. After a long press the
        // sampled color becomes current and the request is flagged as a picker; otherwise it is
        // flagged as recent.
        if (event.getAction() == MotionEvent.ACTION_UP && colorPreview != null) {
            boolean wasLongPressed = longPressed;
            if (longPressed) {
                currentColor = pendingColor;
                longPressed = false;
            }
            // callback: load color editor
            openColorEditor(!wasLongPressed, wasLongPressed);
        }
        return true;
    }

    /**
     * Move cursor to given event.
     */
    void updateCursor(MotionEvent event) {
        if (!longPressed) {
            return;
        }
        // setup cursor
        Point point = screenToMap(event.getX(), event.getY());
        long color = colorAt(point.x, point.y);
        if (color != 0) {
            pendingColor = color;
            if ((color & 0xff000000L) != bias32) {
                GradientDrawable shape = (GradientDrawable) getResources().getDrawable(R.drawable.colorpicker);
                colorPreview.setBackgroundDrawable(shape);
                shape.setColor((int) color);
            } else {
                // color index
                int colorIdx = (int) color;
                ColorPalette palette = ColorPalette.paletteForColor(colorIdx);
                int paletteIndex = -1;
                if (palette != null) {
                    paletteIndex = palette.indexOfColor(colorIdx);
                }
                if (paletteIndex != -1) {
                    GradientDrawable shape = (GradientDrawable) getResources().getDrawable(R.drawable.colorpicker);
                    colorPreview.setBackgroundDrawable(shape);
                    shape.setColor(0);

                    Drawable swatch = palette.getDrawable(paletteIndex, getResources(), colorPreview.getWidth());
                    colorPreview.setBackgroundDrawable(new LayerDrawable(new Drawable[] {
                            swatch,
                            shape
                    }));
                }
            }
        }
        colorPreview.setX(event.getX() - colorPreview.getWidth() / 2);
        colorPreview.setY(event.getY() - colorPreview.getHeight() / 2);
    }

    /**
     * Broadcast a request to edit the current color.
     */
    void openColorEditor(boolean recent, boolean showAsPicker) {
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setData(Uri.fromParts("color", Long.toHexString(currentColor), null));
        intent.putExtra("isPicker", showAsPicker);
        intent.putExtra("recent", recent);
        if (recent) {
            RecentPaletteFragment.defaultIndex((int) currentColor);
        }
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    @Override
    public void requestRender() {
        // Besides scheduling a frame, each render request also calls noop on the hosting
        // EditorActivity.
        super.requestRender();
        ((EditorActivity)getActivity()).noop();
    }

    /**
     * Returns at once. The index bitmap, cell sizes and color maps are prepared on an AsyncTask
     * worker and a frame is then requested; onTouchEvent ignores input until all three bitmaps are
     * set, and the outline texture loads on the GL thread from drawingName.
     */
    public void setDrawing(LibraryItem drawing) throws IOException {
        Log.d(TAG, "setDrawing");
        this.drawing = drawing;
        drawingName = drawing.jpgPath;

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = AppDataSaver.loadBitmap(DrawingView.this.drawing.pngPath);
                analyzeBitmap(bitmap);
                loadColormap();
                requestRender();
                Log.d(TAG, "Drawing set");
            }
        });
    }

    /**
     * historyIndex counts the applied entries. Example: with 3 entries and index 3, undo restores
     * entry 2's old value and leaves index 2, then redo writes entry 2's new value and returns
     * index to 3.
     */
    public void undo() {
        if (!canUndo()) {
            return;
        }
        HistoryEntry entry = history.get(--historyIndex);
        writeCell(entry.index, entry.oldValue);
        requestRender();
    }

    public void redo() {
        if (!canRedo()) {
            return;
        }
        HistoryEntry entry = history.get(historyIndex++);
        writeCell(entry.index, entry.newValue);
        requestRender();
    }

    public boolean canUndo() {
        return historyIndex > 0;
    }

    public boolean canRedo() {
        return history.size() > historyIndex;
    }

    public float getPx() {
        return panX;
    }

    public float getPy() {
        return panY;
    }

    public float getScale() {
        return scale;
    }

    public void setPx(float px) {
        panX = px;
        requestRender();
    }

    public void setPy(float py) {
        panY = py;
        requestRender();
    }

    public void setScale(float scale) {
        Log.d(TAG, "scale " + scale);
        this.scale = scale;
        requestRender();
    }

    /**
     * Burn the colored drawing into a texture on the GL thread and return it.
     */
    public int createBurnTexture() {
        final int[] result = new int[] { 0 };
        final boolean[] done = new boolean[1];
        queueEvent(new Runnable() {
                @Override
                public void run() {
                    Framebuffer fb = new Framebuffer(2048, 2048);
                    renderBurn(fb);
                    result[0] = fb.detachTexture();
                    fb.release();
                    // done and notify are set under the same lock the caller waits on, so the
                    // wake-up cannot slip between the caller's check and its wait.
                    synchronized (result) {
                        done[0] = true;
                        result.notify();
                    }
                }
            });
        synchronized (result) {
            try {
                while (!done[0]) {
                    result.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return result[0];
    }

    /**
     * Render the final image into the given framebuffer.
     */
    void renderPreview(final Framebuffer fb) {
        fb.bind(true);
        int program = previewProgram;
        GLES20.glUseProgram(program);
        glUniform2f(glGetUniformLocation(program, "aspectRatio"), 1, -1);
        glUniformMatrix4fv(glGetUniformLocation(program, "viewMatrix"), 1, false,
                IDENTITY_MATRIX, 0);

        glUniform4f(glGetUniformLocation(program, "reveal"),
                0.5f,
                0.5f,
                1, 10);

        glActiveTexture(GLES20.GL_TEXTURE1);
        glBindTexture(GL_TEXTURE_2D, framebuffer.getTextureId());

        // tex, texPrev and noise all sample unit 1, the burned color texture.
        glUniform1i(glGetUniformLocation(program, "tex"), 1); // indexTexture
        glUniform1i(glGetUniformLocation(program, "texPrev"), 1); // indexTexture
        glUniform1i(glGetUniformLocation(program, "noise"), 1);

        glActiveTexture(GLES20.GL_TEXTURE0);
        glBindTexture(GL_TEXTURE_2D, outlineTexture);
        glUniform1i(glGetUniformLocation(program, "outline"), 0);

        int error = GLES20.glGetError();
        Log.d(TAG, "texture uniform error:" + error);

        screenQuad.draw();

        GLES20.glBindFramebuffer(GL_FRAMEBUFFER, 0);
    }

    /**
     * Clear the history and erase all colors to white.
     */
    public void reset() {
        history.clear();
        historyIndex = 0;
        if (colorsBitmap == null) {
            colorsBitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        }
        if (colors2Bitmap == null) {
            colors2Bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        }
        colorsBitmap.eraseColor(0xffffffff);
        colors2Bitmap.eraseColor(0xffffffff);
        requestRender();
    }

    /**
     * With no applied edits it returns true without writing. Otherwise it writes both color halves
     * to the PNG, renders an 800x800 preview on the GL thread while this thread waits, encodes it
     * as JPEG at quality 80 and copies the work to the library. Any exception returns false. It
     * must not run on the GL thread, since it waits for its own queued event.
     */
    boolean save() {
        if (!canUndo()) {
            return true;
        }
        try {
            FileOutputStream fos = new FileOutputStream(drawing.getPngFile());
            boolean saved = new DrawingLoader().save(fos, colorsBitmap, colors2Bitmap);
            fos.close();
            Bitmap post = null;
            {
                final ByteBuffer pixels = ByteBuffer.allocateDirect(TEXTURE_SIZE * TEXTURE_SIZE * 4);
                pixels.order(ByteOrder.nativeOrder());
                pixels.position(0);
                final boolean[] done = new boolean[1];
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "dada " + glGetError());
                        // store fbo bitmap to jpeg
                        Framebuffer fb = new Framebuffer(TEXTURE_SIZE, TEXTURE_SIZE);
                        // render quad to texture
                        renderPreview(fb);
                        GLES20.glBindFramebuffer(GL_FRAMEBUFFER, fb.getFramebufferId());
                        // glReadPixels writes R,G,B,A bytes, the same order ARGB_8888 bitmaps hold
                        // in memory, so copyPixelsFromBuffer below needs no channel swap.
                        GLES20.glReadPixels(0, 0, TEXTURE_SIZE, TEXTURE_SIZE, GL_RGBA, GL_UNSIGNED_BYTE, pixels);
                        Log.d(TAG, "readpixels " + glGetError());
                        GLES20.glBindFramebuffer(GL_FRAMEBUFFER, 0);
                        fb.release();
                        synchronized (pixels) {
                            done[0] = true;
                            pixels.notify();
                        }
                    }
                });
                synchronized (pixels) {
                    while (!done[0]) {
                        pixels.wait();
                    }
                }
                post = Bitmap.createBitmap(TEXTURE_SIZE, TEXTURE_SIZE, Bitmap.Config.ARGB_8888);
                post.copyPixelsFromBuffer(pixels);
            }
            // encode jpeg
            File jpgFile = drawing.getJpgFile();
            FileOutputStream fos2 = new FileOutputStream(jpgFile);
            // The result is true only if both the PNG save and the JPEG compression succeed.
            saved &= post.compress(Bitmap.CompressFormat.JPEG, 80, fos2);
            fos2.close();
            post.recycle();
            LibraryManager.getInstance().copyWorkFromItem(drawing);
            return saved;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "save failed " + e);
            return false;
        }
    }

    @Override
    public boolean save(OutputStream out, Bitmap colors, Bitmap colors2) {
        return new DrawingLoader().save(out, colors, colors2);
    }

    @Override
    public Bitmap[] load(InputStream in) {
        return new DrawingLoader().load(in);
    }

    public boolean hasOutline() {
        // True once a positive outline texture id has been loaded.
        return outlineTexture > 0;
    }
}
