/*
 * Draws a coloring page with OpenGL ES 2.0 on a GLSurfaceView and records the user's fills. A
 * region-id bitmap from FloodFiller becomes a texture whose pixels point into a 128x128 color-map
 * texture, so filling a region rewrites a single texel; the line art is drawn over that color
 * layer, on a tiled background. The paint, undo, pan, zoom and brush methods queue their work on
 * the GL thread and post listener calls to the main thread. Fills go to the book's FillHistory,
 * which is replayed into the color map when regions load and saved every 20 paints or on save().
 * Zoom, offset and fit mode feed updateMatrices, whose matrices drive both drawing and the
 * screen-to-image mapping.
 */
package org.dradenex.coloring.book.coloring2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.dradenex.coloring.book.R;

import static android.opengl.GLES20.*;

/**
 * GLSurfaceView calls the three Renderer methods on its GL thread, and queued Runnables run there
 * too; colorAt, getStats, setFitToView and save instead run on the caller's thread.
 */
class ColoringRenderer implements GLSurfaceView.Renderer {

    private ColoringBook book;
    private GLSurfaceView surfaceView;

    /**
     * GL names of the offscreen framebuffer and its depth renderbuffer, created once in
     * createFramebuffer and bound only by capture.
     */
    private int framebuffer;
    private int renderbuffer;
    private Texture fboTexture;
    private Texture regionTexture;
    /**
     * CPU copy of the color map: the index is the region id and the value an ARGB color. Unfilled
     * entries hold 0xFFFFFF, whose alpha is 0. Null until buildColorMap runs.
     */
    private int[] pixelColors;
    private int regionCount;
    /**
     * Region ids painted at least once; being a set, repainting the same region does not change
     * getStats. undo removes the id again.
     */
    private Set<Integer> filledRegions = new HashSet<>();

    private Texture imageTexture;
    private Texture colorMapTexture;
    private Texture backgroundTexture;
    private ShaderProgram shader;

    /**
     * Region-id image kept on the CPU for nearestRegionId; its pixel grid is taken to match
     * imageTexture's width and height.
     */
    private Bitmap regionBitmap;

    private int viewWidth;
    private int viewHeight;
    private float aspect;
    /**
     * Brush color as bytes in GL_RGBA order, ready for glTexSubImage2D; -1 is 0xFF, so the start
     * value is opaque white, matching selectedColor.
     */
    private byte[] brushRgba = {-1, -1, -1, -1};
    private final float[] projection = new float[16];
    private final float[] viewMatrix = new float[16];
    private final float[] mvp = new float[16];
    /**
     * Matrix used when drawing into the framebuffer in capture; filled by createFramebuffer.
     */
    private final float[] fboMvp = new float[16];
    /**
     * Vertex buffer names; -1 means the buffer has not been created yet.
     */
    private int imageQuad = -1;
    private int viewQuad = -1;
    /**
     * Half the visible world extent on each axis, set by updateMatrices and read by clampOffset.
     */
    private float halfWidth;
    private float halfHeight;
    private PaintListener listener;
    /**
     * Zoom factor, kept between 1 and 5 by zoom().
     */
    private float zoom = 1.0f;
    private boolean fitToView = true;
    /**
     * World-space pan. The camera sits at the negated offset, so a positive x shows the image
     * shifted to the right.
     */
    private Point2 offset = new Point2(0, 0);
    /**
     * True from the moment share queues a capture until capture has exported; read and written
     * under the renderer's lock.
     */
    private Boolean saving = false;
    private int selectedColor = Color.WHITE;
    private Context context;
    /**
     * Successful paints since construction; every 20th one saves the history.
     */
    private int paintCount = 0;

    /**
     * Loads the fill history synchronously on the constructing thread, so the later replay in
     * buildColorMap sees earlier sessions' fills.
     */
    public ColoringRenderer(Context context, GLSurfaceView surfaceView, ColoringBook book, PaintListener listener) {
        this.context = context;
        this.surfaceView = surfaceView;
        this.book = book;
        this.listener = listener;

        FillHistory history = book.getHistory();
        history.load(context);
    }

    /**
     * Region id i maps to texel (i % 128, i / 128), the same layout buildIdTexture encodes; e.g.
     * id 300 is texel (44, 2). Only that one texel is uploaded, then pixelColors is updated and
     * the previous ARGB value returned for the history. Must run on the GL thread after
     * buildColorMap.
     */
    private int updatePixel(int i, byte[] color, int c) {
        int x = i % 128;
        int y = i / 128;
        glBindTexture(GL_TEXTURE_2D, colorMapTexture.id);
        glTexSubImage2D(GL_TEXTURE_2D, 0, x, y, 1, 1, GL_RGBA, GL_UNSIGNED_BYTE, ByteBuffer.wrap(color));
        surfaceView.requestRender();
        int old = pixelColors[i];
        pixelColors[i] = c;
        return old;
    }

    /**
     * Any exception from saveImage is printed and becomes a null Uri, so the share still carries
     * the bitmap.
     */
    private static Uri exportToUri(ColoringBook book, Bitmap bitmap, Context context) {
        try {
            return book.saveImage(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Runs on the GL thread from share. Renders the page without background into the framebuffer
     * at the image's own size, reads it back, converts it to a Bitmap and saves it, returning null
     * when no image texture exists.
     */
    private ShareResult capture(ColoringBook book) {
        if (imageTexture != null) {
            int[] intBuffer;
            // Holding the lock here makes share() on another thread wait while the framebuffer is
            // drawn and read.
            synchronized (this) {
                saving = true;
                glBindFramebuffer(GL_FRAMEBUFFER, framebuffer);
                glViewport(0, 0, imageTexture.width, imageTexture.height);

                // Draw to FBO
                shader.setMvp(fboMvp);
                draw(false);

                // Read from FBO
                byte[] bitmapBuffer = new byte[4 * imageTexture.width * imageTexture.height];
                ByteBuffer buf = ByteBuffer.wrap(bitmapBuffer);
                buf.order(ByteOrder.nativeOrder());
                glReadPixels(0, 0, imageTexture.width, imageTexture.height, GL_RGBA, GL_UNSIGNED_BYTE, buf);

                // OpenGL format to Android Bitmap format
                intBuffer = new int[imageTexture.width * imageTexture.height];
                // glReadPixels yields R, G, B, A bytes per pixel; each group of four becomes one
                // ARGB int for Bitmap. Rows arrive bottom row first, and fboMvp's flipped
                // projection makes that row the image's top, so the bitmap comes out upright.
                for (int x = 0, xI = 0; xI < bitmapBuffer.length; ++x, xI += 4) {
                    int r = bitmapBuffer[xI + 0] & 0xFF;
                    int g = bitmapBuffer[xI + 1] & 0xFF;
                    int b2 = bitmapBuffer[xI + 2] & 0xFF;
                    int a = bitmapBuffer[xI + 3] & 0xFF;

                    intBuffer[x] = Color.argb(a, r, g, b2);
                }
            }

            // Render
            Bitmap b = Bitmap.createBitmap(intBuffer, imageTexture.width, imageTexture.height, Bitmap.Config.ARGB_8888);
            // Bitmap creation and saving run outside the lock; saving stays true until the block
            // below, so share calls in the meantime get onBusy.
            ShareResult result = new ShareResult(b, exportToUri(book, b, context));

            synchronized (this) {
                saving = false;
                return result;
            }
        }

        // Reached only without an image texture; share then reports onFailed.
        synchronized (this) {
            saving = false;
        }
        return null;
    }

    /**
     * Maps world coordinates of the image quad (-1..1 on both axes, y up) to image pixels (y
     * down). Example: a 600x800 image and point (0, 0) give pixel (300, 400); point (-1, 1) gives
     * (0, 0).
     */
    private Point2 toPixels(Point2 touchPosition) {
        return new Point2(
                imageTexture.width * (touchPosition.x + 1) / 2,
                imageTexture.height * (1 - touchPosition.y) / 2);
    }

    /**
     * inScaled false keeps the resource at its stored pixel size instead of scaling for screen
     * density. The decoded bitmap is recycled once GL holds its copy.
     */
    private static Texture loadTexture(Context context, int resourceId, boolean smooth, boolean repeat) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId, options);

        Texture texture = createTexture(bitmap, smooth, repeat);
        if (bitmap != null && !bitmap.isRecycled()) {
            BitmapUtils.recycle(bitmap);
        }
        return texture;
    }

    /**
     * Package-level entry to buildIdTexture; like every texture call here it needs the GL context,
     * so it must run on the GL thread.
     */
    static Texture idTexture(Bitmap bitmap) {
        return buildIdTexture(bitmap);
    }

    private static Texture createTexture(Bitmap bitmap, boolean smooth) {
        return createTexture(bitmap, smooth, false);
    }

    /**
     * Pads the bitmap to power-of-two sizes before upload. The caller's bitmap is left untouched;
     * only the padding copy made here is recycled. Returns null if glGenTextures yields no name.
     */
    private static Texture createTexture(Bitmap bitmap, boolean smooth, boolean repeat) {
        Texture result = null;
        int[] textureHandle = new int[1];

        glGenTextures(1, textureHandle, 0);

        if (textureHandle[0] != 0) {
            glBindTexture(GL_TEXTURE_2D, textureHandle[0]);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, smooth ? GL_LINEAR : GL_NEAREST);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, smooth ? GL_LINEAR : GL_NEAREST);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, repeat ? GL_REPEAT : GL_CLAMP_TO_EDGE);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, repeat ? GL_REPEAT : GL_CLAMP_TO_EDGE);

            // Example: a 600x800 bitmap is drawn into the top-left of a new 1024x1024 bitmap; the
            // rest of that copy stays transparent.
            int w = nextPowerOfTwo(bitmap.getWidth());
            int h = nextPowerOfTwo(bitmap.getHeight());

            boolean extendBitmap = w != bitmap.getWidth() || h != bitmap.getHeight();
            Bitmap bitmap2 = extendBitmap ? Bitmap.createBitmap(w, h, bitmap.getConfig()) : bitmap;
            if (extendBitmap) {
                Canvas canvas = new Canvas(bitmap2);
                canvas.drawBitmap(bitmap, 0, 0, null);
            }

            GLUtils.texImage2D(GL_TEXTURE_2D, 0, bitmap2, 0);

            if (extendBitmap && bitmap2 != null && !bitmap2.isRecycled()) {
                BitmapUtils.recycle(bitmap2);
            }

            // The texture records both the source size and the padded size; onSurfaceCreated uses
            // their ratio for the quad's texture coordinates.
            result = new Texture(textureHandle[0], bitmap.getWidth(), bitmap.getHeight(), w, h);
        }

        return result;
    }

    /**
     * Unprojects a window point at depth 0 through the given matrices and divides by w to get
     * world coordinates with w = 1. The y passed in must already use GL's bottom-left origin.
     */
    private static float[] unproject(int x, int y, int width, int height, float[] viewMatrix, float[] projectionMatrix) {
        float[] outPoint = {0.0f, 0.0f, 0.0f, 0.0f};
        int[] viewport = {0, 0, width, height};
        GLU.gluUnProject(x, y, 0.0f, viewMatrix, 0, projectionMatrix, 0, viewport, 0, outPoint, 0);
        outPoint[0] = outPoint[0] / outPoint[3];
        outPoint[1] = outPoint[1] / outPoint[3];
        outPoint[2] = outPoint[2] / outPoint[3];
        outPoint[3] = 1.0f;
        return outPoint;
    }

    /**
     * Builds a static vertex buffer for a full -1..1 quad as a four-vertex triangle strip. T is 0
     * on the top edge, so bitmap row 0, the first row uploaded, appears at the top; maxX and maxY
     * cut sampling off at the image part of a padded texture.
     */
    private static int createQuad(float maxX, float maxY) {
        // 4 vertices of 4 floats, 4 bytes each
        final int rectVerticesSize = 4 * 4 * 4;
        ByteBuffer buffer = ByteBuffer.allocateDirect(rectVerticesSize);
        buffer.order(ByteOrder.nativeOrder());
        FloatBuffer rectVertices = buffer.asFloatBuffer();
        rectVertices.put(new float[]{
                // Order of coordinates: X, Y, S, T
                -1.0f, 1.0f, 0.0f, 0.0f,
                -1.0f, -1.0f, 0.0f, maxY,
                1.0f, 1.0f, maxX, 0.0f,
                1.0f, -1.0f, maxX, maxY});
        rectVertices.position(0);

        int[] buffers = new int[1];
        glGenBuffers(1, buffers, 0);
        glBindBuffer(GL_ARRAY_BUFFER, buffers[0]);
        // 32 * capacity / 8 is 16 floats times 4 bytes, that is 64 bytes.
        glBufferData(GL_ARRAY_BUFFER,
                32 * rectVertices.capacity() / 8,
                rectVertices,
                GL_STATIC_DRAW);
        glBindBuffer(GL_ARRAY_BUFFER, 0);
        rectVertices.clear();

        return buffers[0];
    }

    /**
     * Smears the highest set bit of n - 1 downward, doubling the shift each round, until n + 1 is
     * a power of two. Example: 600 gives 599, then 599 | 299 = 895, then 895 | 223 = 1023, so it
     * returns 1024; 512 returns 512 at once because 511 & 512 is 0.
     */
    private static int nextPowerOfTwo(int n) {
        n -= 1;
        int bits = 1;
        while (true) {
            int next = n + 1;
            if ((n & next) == 0) {
                return next;
            }
            n |= n >> bits;
            bits <<= 1;
        }
    }

    /**
     * Re-encodes each region id as a color that addresses the id's texel in the color map, uploads
     * it with nearest filtering so ids are never blended, and recycles the temporary bitmap.
     * Pixels beyond the source in the padded bitmap stay 0, which is the transparent region.
     */
    private static Texture buildIdTexture(Bitmap bitmapIn) {
        Texture result = null;
        int[] textureHandle = new int[1];

        glGenTextures(1, textureHandle, 0);

        if (textureHandle[0] != 0) {
            glBindTexture(GL_TEXTURE_2D, textureHandle[0]);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);

            Bitmap bitmap2 = Bitmap.createBitmap(
                    nextPowerOfTwo(bitmapIn.getWidth()),
                    nextPowerOfTwo(bitmapIn.getHeight()),
                    Bitmap.Config.ARGB_8888);

            // Encode the region id as a position in the 128x128 color map
            for (int x = 0; x < bitmapIn.getWidth(); ++x) {
                for (int z = 0; z < bitmapIn.getHeight(); ++z) {
                    // Alpha is masked off, so the id is the 24-bit RGB value. Example: id 300
                    // gives column 300 % 128 = 44 and row 300 / 128 = 2, stored as red 88 and
                    // green 4 after scaling by 256 / 128 = 2.
                    int c = 0xFFFFFF & bitmapIn.getPixel(x, z);
                    bitmap2.setPixel(x, z, Color.argb(0xFF, 0x100 * (c % 0x80) / 0x80, 0x100 * (c / 0x80) / 0x80, 0x00));
                }
            }

            GLUtils.texImage2D(GL_TEXTURE_2D, 0, bitmap2, 0);

            if (bitmap2 != null && !bitmap2.isRecycled()) {
                BitmapUtils.recycle(bitmap2);
            }

            result = new Texture(textureHandle[0], bitmapIn.getWidth(), bitmapIn.getHeight(), 128, 128);
        }

        return result;
    }

    /**
     * Draws one frame with whatever framebuffer, viewport and MVP the caller set: background only
     * on screen, then the color layer, then the contour.
     */
    private void draw(boolean onScreen) {
        if (onScreen) {
            // On screen the clear color is a light grey; a capture gets pure white.
            glClearColor(250 / 255.0f, 250 / 255.0f, 250 / 255.0f, 1.0f);
        } else {
            glClearColor(1, 1, 1, 1);
        }

        glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);

        if (onScreen && backgroundTexture != null) {
            shader.bindTexture(backgroundTexture);
            drawQuad(viewQuad);
        }

        if (imageTexture != null) {
            // The color layer goes first and the contour on top; with the blending set in
            // onSurfaceCreated, fill colors show wherever the contour texture is transparent.
            if (regionTexture != null && colorMapTexture != null) {
                // Draw using color mapping
                shader.bindTextures(regionTexture, colorMapTexture);
                drawQuad(imageQuad);
            }

            // Draw image contour
            shader.bindTexture(imageTexture);
            drawQuad(imageQuad);
        }

        // glFinish returns only once every issued command has completed.
        glFlush();
        glFinish();
    }

    /**
     * Returns the region id under image pixel (x, y), or 0 if regionBitmap is null or no id is
     * found. The point must lie inside the bitmap.
     */
    private int nearestRegionId(int x, int y) {
        int result = 0;

        if (regionBitmap != null) {

            // Direct hit
            int region = 0xffffff & regionBitmap.getPixel(x, y);

            // A direct hit of 0 triggers a search up to three pixels away: for each r and b, the
            // order is above, below, left, right, then the four diagonals, and the first nonzero
            // id wins. Vertical samples use b and horizontal ones r, so the straight up and down
            // samples repeat for every r.
            if (region == 0) {
                search:
                for (int r = 1; r < 4; ++r) {  // sample closest colored
                    for (int b = 1; b < 4; ++b) { // sample closest colored
                        if (y > b) { // sample closest colored
                            region = 0xffffff & regionBitmap.getPixel(x, y - b);
                            if (region != 0) {
                                break search;
                            }
                        }
                        if (y < imageTexture.height - b) { // sample closest colored
                            region = 0xffffff & regionBitmap.getPixel(x, y + b);
                            if (region != 0) {
                                break search;
                            }
                        }

                        if (x > r) { // sample closest colored
                            region = 0xffffff & regionBitmap.getPixel(x - r, y);
                            if (region != 0) {
                                break search;
                            }
                        }
                        if (x < imageTexture.width - r) { // sample closest colored
                            region = 0xffffff & regionBitmap.getPixel(x + r, y);
                            if (region != 0) {
                                break search;
                            }
                        }

                        if (x < imageTexture.width - r && y > b) { // sample closest colored
                            region = 0xffffff & regionBitmap.getPixel(x + r, y - b);
                            if (region != 0) {
                                break search;
                            }

                        }
                        if (x < imageTexture.width - r && y < imageTexture.height - b) { // sample closest colored
                            region = 0xffffff & regionBitmap.getPixel(x + r, y + b);
                            if (region != 0) {
                                break search;
                            }
                        }

                        if (x > r && y > b) { // sample closest colored
                            region = 0xffffff & regionBitmap.getPixel(x - r, y - b);
                            if (region != 0) {
                                break search;
                            }
                        }
                        if (x > r && y < imageTexture.height - b) { // sample closest colored
                            region = 0xffffff & regionBitmap.getPixel(x - r, y + b);
                            if (region != 0) {
                                break search;
                            }
                        }
                    }
                }

            }

            // Still 0 when nothing within three pixels carries an id.
            result = region;
        }

        return result;
    }

    /**
     * Feeds a quad buffer to the shader: 16-byte vertices with position at byte 0 and texture
     * coordinate at byte 8, drawn as a four-vertex strip. Both attributes and the buffer binding
     * are released afterwards.
     */
    private void drawQuad(int quad) {
        int position = shader.getPositionAttrib();
        int texture = shader.getTexCoordAttrib();
        glBindBuffer(GL_ARRAY_BUFFER, quad);

        glEnableVertexAttribArray(position);
        glEnableVertexAttribArray(texture);
        glVertexAttribPointer(position, 2, GL_FLOAT, false, 4 * 4, 0);
        glVertexAttribPointer(texture, 2, GL_FLOAT, true, 4 * 4, 2 * 4);
        glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
        glDisableVertexAttribArray(position);
        glDisableVertexAttribArray(texture);
        glBindBuffer(GL_ARRAY_BUFFER, 0);
    }

    /**
     * Panning is allowed only on an axis where less than the full -1..1 range is visible, up to
     * 1.01 - half extent. Example: fit mode at zoom 2 gives halfWidth 0.5, so offset.x stays
     * within ±0.51; at zoom 1 halfWidth is 1 and the limit is 0.
     */
    private void clampOffset() {
        float xLimit = halfWidth < 1 ? 1.01f - halfWidth : 0;
        float yLimit = halfHeight < 1 ? 1.01f - halfHeight : 0;
        this.offset.x = Math.min(xLimit, Math.max(this.offset.x, -xLimit));
        this.offset.y = Math.min(yLimit, Math.max(this.offset.y, -yLimit));
    }

    /**
     * Creates the 128x128 color-map texture and pixelColors, then replays the fill history so
     * painted regions reappear. Needs regionBitmap set first, because fills are matched to regions
     * through nearestRegionId. Region ids must stay below 128 * 128 = 16384 to index the arrays.
     */
    private void buildColorMap(int regionCount) {
        // Create region id-based color map
        int[] handle = new int[1];
        glGenTextures(1, handle, 0);

        if (handle[0] != 0) {
            glBindTexture(GL_TEXTURE_2D, handle[0]);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);

            byte[] pixels = new byte[4 * 0x80 * 0x80];
            pixelColors = new int[0x80 * 0x80];

            // Every texel starts as white with alpha 0, so unfilled regions draw nothing over the
            // background and colorAt reports -1 for them.
            for (int i = 0; i < pixels.length; i += 4) {
                pixels[i 	] = -1;
                pixels[i + 1] = -1;
                pixels[i + 2] = -1;
                pixels[i + 3] = 0;

                pixelColors[i / 4] = 0xFFFFFF;
            }

            // Each entry writes the value its getPreviousColor returns into the region under its
            // stored pixel; a later entry for the same region overwrites an earlier one.
            FillHistory history = book.getHistory();
            Iterator<ColorFill> iterator = history.iterator();
            while (iterator.hasNext()) {
                ColorFill colorFill = iterator.next();
                int oldColor = colorFill.getPreviousColor();
                int r = nearestRegionId(colorFill.getX(), colorFill.getY());
                filledRegions.add(r);
                pixels[r * 4 + 0] = (byte)Color.red(oldColor);
                pixels[r * 4 + 1] = (byte)Color.green(oldColor);
                pixels[r * 4 + 2] = (byte)Color.blue(oldColor);
                pixels[r * 4 + 3] = (byte)Color.alpha(oldColor);
                pixelColors[r] = colorFill.getPreviousColor();
            }

            // Set Transparent for null region
            pixels[0 * 4 + 0] = 0;
            pixels[0 * 4 + 1] = 0;
            pixels[0 * 4 + 2] = 0;
            pixels[0 * 4 + 3] = 0;

            ByteBuffer buffer = ByteBuffer.wrap(pixels);
            // Uploaded once here; after this, changes go texel by texel through updatePixel.
            glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, 0x80, 0x80, 0, GL_RGBA, GL_UNSIGNED_BYTE, buffer);

            colorMapTexture = new Texture(handle[0], 0x80, 0x80, 0x80, 0x80);
        }
    }

    /**
     * Sets up the offscreen target for capture: an RGBA texture as color attachment and a 16-bit
     * depth renderbuffer, plus the matrix for drawing into it. Leaves that framebuffer bound;
     * drawToScreen binds the default one again each frame.
     */
    private void createFramebuffer(int width, int height) {
        // Framebuffers for writing. Create framebuffer, renderbuffer & texture
        int[] fb = new int[1];
        int[] rb = new int[1];
        int[] tx = new int[1];
        glGenFramebuffers(1, fb, 0);
        glGenRenderbuffers(1, rb, 0);
        glGenTextures(1, tx, 0);
        this.framebuffer = fb[0];
        this.renderbuffer = rb[0];
        this.fboTexture = new Texture(tx[0], width, height, width, height);

        // Set the pixel type, set the size for framebuffer texture and wrap mode
        int w = nextPowerOfTwo(width);
        int h = nextPowerOfTwo(height);
        glBindTexture(GL_TEXTURE_2D, this.fboTexture.id);
        glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, w, h, 0, GL_RGBA, GL_UNSIGNED_BYTE, null);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);

        // Set the renderbuffer storage size to the texture
        glBindRenderbuffer(GL_RENDERBUFFER, renderbuffer);
        glRenderbufferStorage(GL_RENDERBUFFER, GL_DEPTH_COMPONENT16, w, h);

        // Bind the framebuffer
        glBindFramebuffer(GL_FRAMEBUFFER, framebuffer);

        // Attach the texture from before to the framebuffer
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, fboTexture.id, 0);

        // Set the depth attachment
        glFramebufferRenderbuffer(GL_FRAMEBUFFER, GL_DEPTH_ATTACHMENT, GL_RENDERBUFFER, renderbuffer);

        // An incomplete framebuffer is fatal: the exception leaves onSurfaceCreated before the
        // shader and regions are set up.
        int fbstat = glCheckFramebufferStatus(GL_FRAMEBUFFER);
        if (fbstat != GL_FRAMEBUFFER_COMPLETE) {
            throw new RuntimeException("FBO not ready");
        }

        // Calculate the FBO projection matrix
        float[] fboMvp2 = new float[16];
        float[] fboProjection = new float[16];
        float[] fboView = new float[16];
        // Bottom 1 and top -1 flip the vertical axis, so the image's top lands in the
        // framebuffer's bottom row, which glReadPixels returns first.
        Matrix.orthoM(fboProjection, 0, -1, 1, 1, -1, 0.1f, 10f);
        Matrix.setLookAtM(fboView, 0, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f);
        Matrix.multiplyMM(fboMvp2, 0, fboProjection, 0, fboView, 0);
        System.arraycopy(fboMvp2, 0, fboMvp, 0, 16);
    }

    /**
     * Android touch y grows downward while GL window y grows upward, so y is flipped before
     * unprojecting with the current matrices.
     */
    private Point2 screenToPoint(int screenX, int screenY) {
        float[] unprojected = unproject(screenX, viewHeight - screenY, viewWidth, viewHeight, viewMatrix, projection);
        return new Point2(unprojected[0], unprojected[1]);
    }

    /**
     * Sizes the background quad to cover the view at any pan or zoom and sets texture coordinates
     * so the repeating background keeps one texel per screen pixel. Example: a 1080-pixel-wide
     * view over a 256-pixel texture repeats it about 4.2 times across.
     */
    private void updateViewQuad() {
        float xScale = (float)viewWidth / backgroundTexture.width;
        float yScale = (float)viewHeight / backgroundTexture.height;
        // The quad reaches at least ±1.1 vertically, or 1/aspect when taller; a portrait view of
        // aspect 0.5 gives ±2.
        float vScale = Math.max(1.1f, 1 / aspect);
        float[] vertices = new float[] {
                -1.5f, vScale, 	0.0f, 0.0f,
                -1.5f, -vScale, 0.0f, yScale,
                1.5f, vScale, 	xScale, 0.0f,
                1.5f, -vScale, 	xScale, yScale
        };

        // The first call creates the buffer; later calls, on each surface size change, overwrite
        // the same 64 bytes in place.
        if (this.viewQuad == -1) {
            int[] buffers = new int[1];
            glGenBuffers(1, buffers, 0);
            this.viewQuad = buffers[0];
            glBindBuffer(GL_ARRAY_BUFFER, this.viewQuad);
            glBufferData(GL_ARRAY_BUFFER,
                    32 * vertices.length / 8,
                    FloatBuffer.wrap(vertices),
                    GL_STATIC_DRAW);
        } else {
            glBindBuffer(GL_ARRAY_BUFFER, this.viewQuad);
            glBufferSubData(GL_ARRAY_BUFFER, 0, 32 * vertices.length / 8, FloatBuffer.wrap(vertices));
        }
    }

    /**
     * Restores the default framebuffer, viewport and on-screen MVP each frame, which also undoes
     * the state capture leaves behind.
     */
    private void drawToScreen() {
        // Draw to screen
        glBindFramebuffer(GL_FRAMEBUFFER, 0);
        glViewport(0, 0, viewWidth, viewHeight);
        shader.setMvp(mvp);

        draw(true);
    }

    /**
     * Fit mode makes the image's -1..1 width span the view width; otherwise the height spans the
     * view height. Example: aspect 0.5 and zoom 2 in fit mode give halfWidth 0.5 and halfHeight 1.
     */
    private void updateMatrices() {
        if (fitToView) {
            halfWidth = 1 / zoom;
            halfHeight = 1 / aspect / zoom;
        } else {
            halfWidth = aspect / zoom;
            halfHeight = 1 / zoom;
        }

        Matrix.orthoM(projection, 0, -halfWidth, halfWidth, -halfHeight, halfHeight, 0f, 1f);
        // Eye and target share x and y, so the camera looks straight down -z with y up, at the
        // negated offset.
        Matrix.setLookAtM(viewMatrix, 0, -offset.x, -offset.y, 1f, -offset.x, -offset.y, 0f, 0f, 1f, 0f);

        for (int i = 0; i < mvp.length; ++i) {
            mvp[i] = 0;
        }

        Matrix.multiplyMM(mvp, 0, projection, 0, viewMatrix, 0);
    }

    /**
     * Maps a screen point to an image pixel and returns the ARGB color stored for its region.
     * Reads pixelColors and regionBitmap on the caller's thread, not the GL thread.
     */
    public int colorAt(int screenX, int screenY) {
        Point2 touchPosition = screenToPoint(screenX, screenY);
        Point2 pointPosition = toPixels(touchPosition);
        int localX = (int) pointPosition.x;
        int localY = (int) pointPosition.y;

        int pcolor = -1;

        if (pixelColors != null && localX >= 0 && localX < imageTexture.width &&
                localY >= 0 && localY < imageTexture.height) {

            // Returns -1 outside the image, before the regions are built and for regions whose
            // color has alpha 0.
            pcolor = pixelColors[nearestRegionId(localX, localY)];

            if (Color.alpha(pcolor) == 0) {
                pcolor = -1;
            }
        }

        return pcolor;
    }

    /**
     * On the GL thread, reads the history's last entry, appends ColorFill.none(), and if an entry
     * was found writes its getColor value back into that entry's region and drops the region from
     * filledRegions. Does nothing before regions are loaded.
     */
    public void undo() {
        surfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                if (regionTexture != null && colorMapTexture != null) {
                    final FillHistory history = book.getHistory();
                    ColorFill colorFill = history.last();
                    // ColorFill.none() is added whether or not last() returned an entry.
                    history.add(ColorFill.none());

                    if (colorFill != null) {
                        int oldColor = colorFill.getColor();
                        // Packs the ARGB int into bytes in GL_RGBA order for glTexSubImage2D.
                        byte[] color = {
                                (byte) ((0xff0000 & oldColor) >> 16),
                                (byte) ((0x00ff00 & oldColor) >> 8),
                                (byte) ((0x0000ff & oldColor)),
                                (byte) ((0xff000000 & oldColor) >> 24)};
                        int r = nearestRegionId(colorFill.getX(), colorFill.getY());
                        if (filledRegions.contains(r)) {
                            filledRegions.remove(r);
                        }
                        updatePixel(r, color, oldColor);
                    }
                }
            }
        });
    }

    /**
     * Converts a drag in screen pixels to world units by measuring the visible world span between
     * the view's corners, then clamps, rebuilds the matrices and redraws. listener.onCancel runs
     * on the main thread.
     */
    public void pan(float dX, float dY) {
        surfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                Point2 topLeft = screenToPoint(0, 0);
                Point2 bottomRight = screenToPoint(viewWidth, viewHeight);
                float scrWidth = bottomRight.x - topLeft.x;
                float scrHeight = topLeft.y - bottomRight.y;

                // Example: if 1080 pixels show a world width of 1.0, dragging 540 pixels right
                // lowers offset.x by 0.5, so the image follows the finger. y is added because
                // screen y grows downward.
                offset.x -= scrWidth * (dX / viewWidth);
                offset.y += scrHeight * (dY / viewHeight);

                clampOffset();
                updateMatrices();
                surfaceView.requestRender();

                if (listener != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onCancel(); // Cancel touch events
                        }
                    });
                }
            }
        });
    }

    /**
     * Zooms about a screen point, e.g. a pinch center. listener.onStart runs on the main thread
     * afterwards.
     */
    public void zoom(float scale, int screenX, int screenY) {
        surfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                Point2 prevTouchPosition = screenToPoint(screenX, screenY);
                // Example: zoom 4 with scale 1.5 gives 6, clamped to 5. The first clamp and matrix
                // update make the next unprojection use the new zoom.
                zoom = Math.max(Math.min(5.0f, zoom * scale), 1.0f); // 1x...5x
                clampOffset();
                updateMatrices();

                // Re-unprojecting the same screen point and shifting the offset by the difference
                // keeps the image point under the finger in place, within the pan limits set by
                // the second clamp.
                Point2 currTouchPosition = screenToPoint(screenX, screenY);
                offset.x += currTouchPosition.x - prevTouchPosition.x;
                offset.y += currTouchPosition.y - prevTouchPosition.y;
                clampOffset();
                updateMatrices();

                surfaceView.requestRender();

                if (listener != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onStart();
                        }
                    });
                }
            }
        });
    }

    /**
     * Runs on the GL thread, so a color change lands in order with the paints queued around it.
     */
    public void setBrushColor(int color) {
        surfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                ColoringRenderer.this.selectedColor = color;
                brushRgba[0] = (byte) (Color.red(color));
                brushRgba[1] = (byte) (Color.green(color));
                brushRgba[2] = (byte) (Color.blue(color));
                brushRgba[3] = (byte) (Color.alpha(color));
            }
        });
    }

    /**
     * saving is set before the capture is queued, so a second call arriving before the GL thread
     * runs it is already refused; capture clears it after exporting.
     */
    public void share(final ExportCallback callback) {
        synchronized (this) {
            // While a capture is queued or running, the caller gets onBusy at once on its own thread.
            // Otherwise the result arrives on the main thread.
            if (!saving) {
                saving = true;
                surfaceView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        final ShareResult result = capture(book);

                        if (callback != null) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if (result != null) {
                                        callback.onExported(result);
                                    } else {
                                        callback.onFailed();
                                    }
                                }
                            });
                        }
                    }
                });
            } else {
                if (callback == null) {
                    return;
                }
                callback.onBusy();

                // Request gc to free memory faster
                System.gc();
            }
        }
    }

    /**
     * Only stored; the projection changes at the next updateMatrices call from onSurfaceChanged,
     * pan or zoom.
     */
    public void setFitToView(boolean fitToView) {
        this.fitToView = fitToView;
    }

    /**
     * Writes the fill history on the caller's thread.
     */
    public void save() {
        FillHistory history = book.getHistory();
        history.save(context);
    }

    /**
     * On the GL thread, finds the region under the touch, writes the brush color into its texel
     * and records the fill. Touches outside the image or before regions load are ignored.
     */
    public void paintAt(int screenX, int screenY) {
        surfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                if (regionTexture != null && colorMapTexture != null) {
                    Point2 touchPosition = screenToPoint(screenX, screenY);
                    Point2 pixelPosition = toPixels(touchPosition);
                    int localX = (int) pixelPosition.x;
                    int localY = (int) pixelPosition.y;

                    if (localX >= 0 && localX < imageTexture.width &&
                            localY >= 0 && localY < imageTexture.height) {

                        int region = nearestRegionId(localX, localY);

                        // 0 comes back when no id lies within three pixels, and it is also the
                        // color map's transparent entry, so it is never painted.
                        if (region > 0x00) {
                            filledRegions.add(region);
                            // Store history & Save color callback
                            int oldColor = updatePixel(region, brushRgba, selectedColor);
                            final FillHistory history = book.getHistory();
                            // The entry stores the new color, the color updatePixel returned and
                            // the image pixel, so buildColorMap and undo can find the region again
                            // through nearestRegionId.
                            history.add(ColorFill.of(selectedColor, oldColor, localX, localY));

                            ++paintCount;

                            // Example: the 20th, 40th and 60th paints save the history to storage.
                            if (paintCount % 20 == 0) {
                                history.save(context);
                            }

                            // history.getCount() is read when the posted task runs on the main
                            // thread, not at paint time.
                            if (listener != null) {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onPainted(history.getCount());
                                    }
                                });
                            }
                        }
                    }
                }
            }
        });

    }

    /**
     * Total regions against regions painted at least once; both are 0 before regions load.
     */
    public Stats getStats() {
        return new Stats(regionCount, filledRegions.size());
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Every frame goes to the screen; offscreen drawing happens only in capture.
        drawToScreen();
    }

    /**
     * Called on the GL thread at first layout and on every size change; the background quad and
     * matrices both depend on the view size.
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;
        // Width over height, e.g. 1080 / 2160 = 0.5 for a portrait view.
        this.aspect = (float) width / (float) height;
        updateViewQuad();
        updateMatrices();
        surfaceView.requestRender();
    }

    /**
     * Sets GL state, uploads the page, creates the quads, framebuffer and shader, then loads or
     * builds the regions.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        glDisable(GL_DITHER);
        glDisable(GL_DEPTH_TEST);
        glEnable(GL_BLEND);
        // Standard alpha blending lets the transparent parts of the color and contour layers show
        // what lies beneath.
        glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);

        Bitmap bitmap = book.getBitmap();
        imageTexture = createTexture(bitmap, true);

        // Without an image texture the method stops here: no quads, background, framebuffer,
        // shader or regions are set up.
        if (imageTexture == null) {
            return;
        }

        // Texture coordinates stop at width / paddedWidth and height / paddedHeight, so only the
        // image part of the padded texture is sampled. A 600-pixel width padded to 1024 gives 0.586.
        imageQuad = createQuad(
                (float)imageTexture.width / imageTexture.paddedWidth,
                (float)imageTexture.height / imageTexture.paddedHeight);

        // Nearest filtering and repeat wrap let updateViewQuad's texture coordinates above 1 tile
        // the background.
        backgroundTexture = loadTexture(context, R.drawable.bg, false, true);

        createFramebuffer(imageTexture.width, imageTexture.height);

        // Load shaders
        shader = new ShaderProgram(context);

        // Flood fill
        FillResult result = FloodFiller.loadCached(book.getId(), context);
        // A cached flood-fill result is used directly; otherwise buildAsync computes one and its
        // callback queues the same setup onto the GL thread, since idTexture and buildColorMap
        // need the GL context.
        if (result != null && result.image != null) {

            regionBitmap = result.image;
            regionTexture = idTexture(result.image);
            if (regionTexture != null) {
                // regionBitmap is already set here, which buildColorMap needs to match history
                // entries to regions.
                buildColorMap(result.regionCount);
                regionCount = result.regionCount;
                surfaceView.requestRender();
            }

            // onFinished is posted even when the id texture could not be created.
            if (listener != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFinished();
                    }
                });
            }
        } else {
            FloodFiller.buildAsync(book.getId(), bitmap, context, new FillCallback() {
                @Override
                public void onFilled(final FillResult result) {
                    surfaceView.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            regionBitmap = result.image;
                            regionTexture = idTexture(result.image);
                            if (regionTexture != null) {
                                buildColorMap(result.regionCount);
                                regionCount = result.regionCount;
                                surfaceView.requestRender();
                            }

                            if (listener != null) {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onFinished();
                                    }
                                });
                            }

                        }
                    });

                }
            });
        }

    }

}
