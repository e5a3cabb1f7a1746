/*
 * Builds a decorative frame from a frame image whose URL query carries its size, padding, density
 * and eight rectangles: four edges and four corners. parse turns that URL into scaled values and
 * pixel regions. transform, which Picasso runs on the loaded image, cuts those pieces out and
 * draws a frame at canvas size, with each corner at native size and each edge tiled between them.
 * parse must run before transform, because transform reads the regions and clamps them in place,
 * and it also rewrites canvasWidth and canvasHeight, so key and the scaled-size getters called
 * later see the adjusted values. A separately held bitmap is kept through setBitmap, drawn by
 * drawScaled and freed by release.
 */
package org.dradenex.coloring.book.export;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.squareup.picasso.Transformation;

import java.io.Serializable;
import java.util.Arrays;

public class FrameOverlay implements Transformation, Serializable {
    
    /**
     * Index order is left, top, right, bottom edge, then top-left, top-right, bottom-right,
     * bottom-left corner, matching both the getters and the query keys read in parse; the slots
     * stay null unless the URL carries region parameters.
     */
    public Rect[] regions = new Rect[8];
    
    /**
     * Divisor in the scaling ratio; it stays 4 unless the query has a non-empty "d".
     */
    public float density = 4;
    public int padding = 0;
    
    /**
     * Expresses a pixel count as a multiple of 360, e.g. 1080 gives 3.0.
     */
    private static float toFraction(int pixels) {
        return pixels / (float)360;
    }
    
    
    /**
     * After parse this holds the URL with its query string removed.
     */
    public String  url;
    
    /**
     * Frame size taken from the "w" and "h" parameters, before scaling; getScaledWidth and
     * getScaledHeight apply the ratio.
     */
    public int     width;
    public int     height;
    
    /**
     * Requested output size; transform overwrites it with a size rounded up to whole edge tiles.
     */
    public int     canvasWidth;
    public int     canvasHeight;
    
    /**
     * Set to 1 only after all eight regions have parsed; while it is 0, transform hands back the
     * source unchanged.
     */
    public int     hasRegions = 0;
    
    public Bitmap  bitmap;
    
    /**
     * Returns null for a null or empty URL. Without a query it returns an overlay holding only the
     * URL and canvas size. If a required parameter is absent, Integer.valueOf throws, the
     * exception is logged, and the partly filled result is still returned.
     */
    public static FrameOverlay parse(String url, int canvasWidth, int canvasHeight) {
        if(TextUtils.isEmpty(url)) {
            return null;
        }
        FrameOverlay result = new FrameOverlay();
        
        result.url = url;
        result.canvasWidth = canvasWidth;
        result.canvasHeight = canvasHeight;
        
        try {
            // A "?" at index 0 counts as no query, because the test is > 0 rather than >= 0.
            if(url.indexOf("?") > 0) {
                result.url = url.substring(0, url.indexOf("?"));
                // The query is stripped from the stored URL, but the full string is parsed here so
                // that the parameters can still be read.
                Uri uri = Uri.parse(url);
                result.width = Integer.valueOf(uri.getQueryParameter("w"));
                result.height = Integer.valueOf(uri.getQueryParameter("h"));
                result.padding = Integer.valueOf(uri.getQueryParameter("p"));
                
                String[] directions = new String[]{
                        "l", "t", "r", "b",
                        "lt", "rt", "rb", "lb" };
                
                result.density = TextUtils.isEmpty(uri.getQueryParameter("d")) ? 4 : Float.valueOf(uri.getQueryParameter("d"));
                // Example: canvasWidth 1080 and density 4 give 3 / 4 = 0.75.
                float scaledRatio =  toFraction(canvasWidth)/result.density;
                // The compound assignment truncates back to int, so p=20 with ratio 0.75 becomes
                // 15.
                result.padding *= scaledRatio;
                
                // Whether "l" is present chooses the mode. Without it the padding is recomputed
                // from canvas width over frame width, replacing the value just scaled: canvas
                // 1080, w 540 and p 20 give 40.
                if(uri.getQueryParameter("l") == null) {
                    float paddingRatio = canvasWidth / (float) result.width;
                    result.padding = (int)(Integer.valueOf(uri.getQueryParameter("p")) * paddingRatio);
                }
                else {
                    Matrix transformMatrix = new Matrix();
                    transformMatrix . setScale(scaledRatio, scaledRatio);
                    for(int i=0;i< directions.length;i++) {
                        // Each region parameter is "x_y_w_h" split on underscores and turned into
                        // left, top, right, bottom. A missing key throws here, leaving hasRegions
                        // at 0 and the regions partly filled.
                        String[] temp = uri.getQueryParameter(directions[i]).split("_");
                        RectF rect = new RectF(Integer.valueOf(temp[0]), Integer.valueOf(temp[1]),
                                Integer.valueOf(temp[0])+Integer.valueOf(temp[2]),
                                Integer.valueOf(temp[1])+Integer.valueOf(temp[3]));
                        transformMatrix.mapRect(rect);
                        // Left and top are truncated and right and bottom rounded up, so the
                        // integer rect covers the scaled one. With ratio 0.75, x=10 and w=5 give
                        // left 7.5→7 and right 11.25→12.
                        result.regions[i] = new Rect((int)rect.left, (int) rect.top, (int)Math.ceil(rect.right), (int)Math.ceil(rect.bottom));
                    }
                    result.hasRegions = 1;
                }
            }
        } catch(Exception e) {
            Log.e("Collage", e.getMessage(), e);
        }
        
        return result;
    }
    
    /**
     * Clamps the regions to the source, crops the four edge tiles, works out the output size,
     * draws the corners, tiles the edges, then recycles the tiles and the source.
     */
    @Override
    public Bitmap transform(Bitmap source)  {
        
        //
        //  Preprocess all regions, just in case
        //
        
        if(hasRegions == 1) {
            int width = source.getWidth();
            int height = source.getHeight();
            
            // The clamping writes into the shared Rect objects, so the regions, and key, keep the
            // clamped values afterwards.
            for(Rect rect : regions) {
                // Left and top are capped at size-1 and right and bottom at size, so each crop
                // origin stays inside the source for Bitmap.createBitmap.
                rect.left = rect.left >= width ? width - 1 : rect.left;
                rect.right = rect.right > width ? width : rect.right;
                rect.top = rect.top>= height ? height - 1 : rect.top;
                rect.bottom = rect.bottom > height ? height : rect.bottom;
            }
        }
        else {
            {
                return source;
            }
        }
        
        Bitmap bmp;
        Rect rect;
        
        // Bitmap.createBitmap with a rectangle copies just that area of the source; it throws if
        // the area goes past the source bounds.
        bmp = Bitmap.createBitmap(source, 
                getLeftRect().left, 
                getLeftRect().top, 
                getLeftRect().width(), 
                getLeftRect().height());
        
        Bitmap leftBmp = bmp;
        
        bmp = Bitmap.createBitmap(source,
                getTopRect().left,
                getTopRect().top,
                getTopRect().width(),
                getTopRect().height());
        
        Bitmap topBmp = bmp;
        
        bmp = Bitmap.createBitmap(source,
                getRightRect().left,
                getRightRect().top,
                getRightRect().width(),
                getRightRect().height());
        
        Bitmap rightBmp = bmp;
        
        bmp = Bitmap.createBitmap(source,
                getBottomRect().left,
                getBottomRect().top,
                getBottomRect().width(),
                getBottomRect().height());
        
        Bitmap bottomBmp = bmp;
        
        // Resize the canvas so that the edge tiles fit a whole number of times
        int adjustWidth = (canvasWidth - getTopRightRect().width() - getTopLeftRect().width()) % topBmp.getWidth();
        // Example: canvasWidth 1000, corner widths 40 and 40, top tile 30 wide: (1000-80) % 30 =
        // 20, so the next line gives 1000-20+30 = 1010 and the middle strip holds exactly 31
        // tiles. A remainder of 0 leaves the size as it is.
        int adjustHeight = (canvasHeight - getTopLeftRect().height() - getBottomLeftRect().height()) % leftBmp.getHeight();
        
        canvasWidth = canvasWidth - adjustWidth + (adjustWidth > 0 ? topBmp.getWidth() : 0);
        canvasHeight = canvasHeight - adjustHeight + (adjustHeight > 0 ? leftBmp.getHeight() : 0);
        
        // This is the returned bitmap, so it can be slightly larger than the canvas size that was
        // asked for.
        bmp = Bitmap.createBitmap(canvasWidth,
                canvasHeight, Bitmap.Config.ARGB_8888);
        
        Canvas canvas = new Canvas(bmp);
        // One Paint is reused, and its shader is replaced before each edge strip.
        Paint p = new Paint();
        
        
        // Corners are copied at their native size, because the destination rect has the same width
        // and height as the source region.
        if(getTopLeftRect() != null) {
            canvas.drawBitmap(source, getTopLeftRect(),
                    new Rect(0, 0, 
                            getTopLeftRect().width(),
                            getTopLeftRect().height()), null);
        }
        
        if(getTopRightRect() != null) {
            canvas.drawBitmap(source, getTopRightRect(),
                    new Rect(canvasWidth - getTopRightRect().width(), 
                            0, 
                            canvasWidth, 
                            getTopRightRect().height()), null);
        }
        
        if(getBottomRightRect() != null) {
            canvas.drawBitmap(source, getBottomRightRect(),
                    new Rect(canvasWidth - getBottomRightRect().width(),
                            canvasHeight - getBottomRightRect().height(),
                            canvasWidth,
                            canvasHeight), null);
        }
        
        if(getBottomLeftRect() != null) {
            canvas.drawBitmap(source, getBottomLeftRect(),
                    new Rect(0,
                            canvasHeight - getBottomLeftRect().height(),
                            getBottomLeftRect().width(),
                            canvasHeight), null);
        }
        
        if(leftBmp != null) {
            // Translating first moves the shader origin along with the strip, so the repeated
            // tiles start flush against the corner, and restore undoes the translation for the
            // next strip.
            canvas.save();
            canvas.translate(0, getTopLeftRect().height());
            p.setShader(new BitmapShader(leftBmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
            canvas.drawRect(new Rect(0, 0,
                    leftBmp.getWidth(),
                    canvasHeight - getTopLeftRect().height() - getBottomLeftRect().height()), p);
            canvas.restore();
        }
        
        if(topBmp != null) {
            canvas.save();
            canvas.translate(getTopLeftRect().width(), 0);
            p.setShader(new BitmapShader(topBmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
            canvas.drawRect(new Rect(0, 0,
                    canvasWidth - getTopLeftRect().width() - getTopRightRect().width(),
                    topBmp.getHeight()), p);
            canvas.restore();
        }
        
        
        if(rightBmp != null) {
            canvas.save();
            // The right strip sits against the output's right border, using the width of the right
            // tile.
            canvas.translate(canvasWidth - rightBmp.getWidth(), getTopRightRect().height());
            p.setShader(new BitmapShader(rightBmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
            canvas.drawRect(new Rect(0, 0, 
                    rightBmp.getWidth(),
                    canvasHeight - getTopRightRect().height() - getBottomRightRect().height()), p);
            canvas.restore();
        }
        
        if(bottomBmp != null) {
            canvas.save();
            canvas.translate(getBottomLeftRect().width(), canvasHeight - bottomBmp.getHeight());
            p.setShader(new BitmapShader(bottomBmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
            canvas.drawRect(new Rect(0, 0,
                    canvasWidth - getBottomLeftRect().width() - getBottomRightRect().width(), bottomBmp.getHeight()), p);
            canvas.restore();
        }
        
        // The tiles can be recycled now that every draw call has copied their pixels into the
        // output.
        leftBmp.recycle();
        topBmp.recycle();
        rightBmp.recycle();
        bottomBmp.recycle();
        
        // Picasso expects a transformation that returns a new bitmap to recycle its input.
        if(source != bmp) {
            source.recycle();
        }
        
        return bmp;
    }

    @Override
    public String key() {
        // Picasso uses this in its cache key: the canvas size and the regions decide the frame.
        return "" + hasRegions + canvasWidth + "x" + canvasHeight + Arrays.toString(regions);
    }
    
    /**
     * Stretches the held bitmap over (0,0,w,h); it does nothing once the bitmap is null or
     * recycled.
     */
    public void drawScaled(Canvas canvas, int w, int h) {
        if(this.bitmap != null && !this.bitmap.isRecycled()) {
            canvas.drawBitmap(this.bitmap, null, new Rect(0, 0, w, h), null);
        }
    }
    
    /**
     * These getters return null until parse has filled the regions.
     */
    public Rect getLeftRect() {
        return regions[0];
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Rect getTopRect() {
        return regions[1];
    }

    public Rect getRightRect() {
        return regions[2];
    }

    public Rect getBottomRect() {
        return regions[3];
    }

    public Rect getTopLeftRect() {
        return regions[4];
    }

    public Rect getTopRightRect() {
        return regions[5];
    }

    public Rect getBottomRightRect() {
        return regions[6];
    }

    public Rect getBottomLeftRect() {
        return regions[7];
    }

    public int getPadding() {
        return padding;
    }
    
    /**
     * Uses the same ratio as parse: canvas 1080, density 4 and width 500 give ceil(0.75 × 500) =
     * 375.
     */
    public int getScaledWidth() {
        float scaledRatio =  toFraction(canvasWidth)/density;
        return (int) Math.ceil(scaledRatio * width);
    }
    
    public int getScaledHeight() {
        // Height is scaled by the canvas width too, so one ratio keeps the frame's aspect.
        float scaledRatio =  toFraction(canvasWidth)/density;
        return (int) Math.ceil(scaledRatio * height);
    }

    /**
     * Nulling the field makes drawScaled skip, and a second call does nothing.
     */
    public void release() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }
}
