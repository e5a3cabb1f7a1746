/*
 * Turns a line-art mask into a region map for fill coloring. Each 4-connected area of mask pixels
 * with alpha below 128 gets its own opaque color whose RGB value is its region number. Three
 * spreading passes then color line pixels from neighboring regions, and whatever is still
 * uncovered becomes opaque black. The map and the count are cached behind a 32-byte header, and
 * build reads that cache before flooding. Every step shares one pixel array, in which
 * Integer.MAX_VALUE marks pixels not yet visited.
 */
package org.dradenex.coloring.book.coloring2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedList;

public class FloodFiller {

    /**
     * Returns the first non-transparent neighbor, checking right, left, below, above and then the
     * diagonals, so straight neighbors win. If the pixel itself is not fully transparent, or no
     * neighbor has a color, it returns 0, which callers treat as no change.
     */
    private static int findNearestColor(int x, int y, Bitmap image, int w, int h) {
        if (image.getPixel(x, y) == Color.argb(0, 0, 0, 0)) {
            if (inBounds(x + 1, y, w, h) && image.getPixel(x + 1, y) != Color.argb(0, 0, 0, 0)) {
                return image.getPixel(x + 1, y);
            }
            if (inBounds(x - 1, y, w, h) && image.getPixel(x - 1, y) != Color.argb(0, 0, 0, 0)) {
                return image.getPixel(x - 1, y);
            }
            if (inBounds(x, y + 1, w, h) && image.getPixel(x, y + 1) != Color.argb(0, 0, 0, 0)) {
                return image.getPixel(x, y + 1);
            }
            if (inBounds(x, y - 1, w, h) && image.getPixel(x, y - 1) != Color.argb(0, 0, 0, 0)) {
                return image.getPixel(x, y - 1);
            }
            if (inBounds(x + 1, y + 1, w, h) && image.getPixel(x + 1, y + 1) != Color.argb(0, 0, 0, 0)) {
                return image.getPixel(x + 1, y + 1);
            }
            if (inBounds(x + 1, y - 1, w, h) && image.getPixel(x + 1, y - 1) != Color.argb(0, 0, 0, 0)) {
                return image.getPixel(x + 1, y - 1);
            }
            if (inBounds(x - 1, y + 1, w, h) && image.getPixel(x - 1, y + 1) != Color.argb(0, 0, 0, 0)) {
                return image.getPixel(x - 1, y + 1);
            }
            if (inBounds(x - 1, y - 1, w, h) && image.getPixel(x - 1, y - 1) != Color.argb(0, 0, 0, 0)) {
                return image.getPixel(x - 1, y - 1);
            }
            return Color.argb(0, 0, 0, 0);
        }
        return Color.argb(0, 0, 0, 0);
    }

    /**
     * Every unvisited pixel either seeds a new flood or is cleared to transparent as a line pixel,
     * so no unvisited marker survives. Numbering starts at 1 and goes up after each flood, so the
     * result is one past the last region: two regions give 3.
     */
    private static int fillRegions(Bitmap mask, int[] pixels, int w, int h, LinkedList<PixelPoint> stack) {
        int regionCount = 1;
        PointPool pool = new PointPool();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (!isFilled(pixels, x, y, w)) {
                    if (isTransparent(mask, x, y)) {
                        floodFrom(x, y, mask, pixels, w, h, stack, regionCount, pool);
                        regionCount++;
                    } else {
                        clearPixel(pixels, x, y, w);
                    }
                }
            }
        }
        return regionCount;
    }

    // A cached region map is a 32-byte header holding the region count, followed by the image.
    static FillResult loadCached(String filename, Context context) {
        // Bundled assets under "cfl/" are tried first. Only a missing asset falls back to the
        // private "fr" directory that saveCached writes to. Any other failure returns null, and
        // build then recomputes the map.
        InputStream inputStream;
        try {
            inputStream = context.getAssets().openFd("cfl/" + filename + ".ogg").createInputStream();
        } catch (FileNotFoundException e) {
            try {
                inputStream = new FileInputStream(new File(context.getDir("fr", Context.MODE_PRIVATE), filename + ".ogg"));
            } catch (Exception e2) {
                return null;
            }
        } catch (Exception e2) {
            return null;
        }
        try {
            byte[] header = new byte[32];
            inputStream.read(header, 0, 32);
            // Only the first four bytes hold data, read big-endian to match saveCached; the rest
            // of the header is skipped.
            int count = ByteBuffer.wrap(header).getInt();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            FillResult fillResult = new FillResult(count, BitmapFactory.decodeStream(inputStream, null, options));
            inputStream.close();
            return fillResult;
        } catch (Exception e3) {
            return null;
        }
    }

    /**
     * The mask is recycled even when the cache was hit, so callers must not use it afterwards. A
     * null or already recycled mask is left alone.
     */
    static FillResult getOrBuild(String filename, Bitmap mask, Context context) {
        FillResult result = build(filename, mask, context);
        if (!(mask == null || mask.isRecycled())) {
            BitmapUtils.recycle(mask);
            System.gc();
        }
        return result;
    }

    /**
     * Floods one region with an explicit LIFO stack instead of recursion, so large areas cannot
     * overflow the call stack. A pixel may be pushed twice before it is filled, so canVisit is
     * checked again after each pop. Corner-touching areas stay separate regions.
     */
    private static void floodFrom(int startX, int startY, Bitmap mask, int[] pixels, int w, int h, LinkedList<PixelPoint> stack, int regionCount, PointPool pool) {
        stack.push(pool.obtain().set(startX, startY));
        while (stack.size() > 0) {
            PixelPoint c = stack.pop();
            if (canVisit(c.x, c.y, mask, pixels)) {
                // Color.rgb keeps the low 24 bits of the region number with full alpha: region 5
                // becomes 0xFF000005, which never equals the 0x7FFFFFFF marker.
                setOpaquePixel(pixels, c.x, c.y, w, regionCount);
                if (c.x - 1 >= 0) {
                    int nx = c.x - 1;
                    int ny = c.y;
                    if (canVisit(nx, ny, mask, pixels)) {
                        stack.push(pool.obtain().set(c.x - 1, c.y));
                    }
                }
                if (c.x + 1 <= w - 1) {
                    int nx = c.x + 1;
                    int ny = c.y;
                    if (canVisit(nx, ny, mask, pixels)) {
                        stack.push(pool.obtain().set(c.x + 1, c.y));
                    }
                }
                if (c.y - 1 >= 0) {
                    int nx = c.x;
                    int ny = c.y - 1;
                    if (canVisit(nx, ny, mask, pixels)) {
                        stack.push(pool.obtain().set(c.x, c.y - 1));
                    }
                }
                if (c.y + 1 <= h - 1) {
                    int nx = c.x;
                    int ny = c.y + 1;
                    if (canVisit(nx, ny, mask, pixels)) {
                        stack.push(pool.obtain().set(c.x, c.y + 1));
                    }
                }
            }
            pool.recycle(c);
        }
    }

    /**
     * Reads from the bitmap snapshot but writes into pixels, so each pass spreads a color only one
     * pixel into the lines.
     */
    private static void bleedColors(Bitmap bitmap, int[] pixels, int w, int h) {
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (bitmap.getPixel(x, y) == Color.argb(0, 0, 0, 0)) {
                    int nearestColor = findNearestColor(x, y, bitmap, w, h);
                    if (nearestColor != Color.argb(0, 0, 0, 0)) {
                        setPixel(pixels, x, y, w, nearestColor);
                    }
                }
            }
        }
    }

    /**
     * Runs getOrBuild on a new thread at priority 4, one below normal, and calls the callback on
     * that thread. Any exception is printed and reported as a null result.
     */
    static void buildAsync(final String filename, final Bitmap mask, final Context context, final FillCallback callback) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                FillResult fillResult;
                try {
                    fillResult = FloodFiller.getOrBuild(filename, mask, context);
                } catch (Exception e) {
                    e.printStackTrace();
                    fillResult = null;
                }
                if (callback != null) {
                    callback.onFilled(fillResult);
                }
            }
        });
        thread.setPriority(4);
        thread.start();
    }

    /**
     * The count goes big-endian into the first four header bytes, then the image is written as
     * lossless PNG so region numbers survive a reload. Failures are printed only, so build still
     * returns its result.
     */
    private static void saveCached(String filename, FillResult result, Context context) {
        try {
            FileOutputStream outputStream = new FileOutputStream(new File(context.getDir("fr", Context.MODE_PRIVATE), filename + ".ogg"));
            byte[] header = new byte[32];
            ByteBuffer.wrap(header).putInt(result.regionCount);
            outputStream.write(header);
            result.image.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any pixel still transparent after the spreading passes becomes opaque black, 0xFF000000.
     */
    private static void fillBlack(int[] pixels, int w, int h) {
        int n = h * w;
        for (int i = 0; i < n; i++) {
            if (pixels[i] == Color.argb(0, 0, 0, 0)) {
                pixels[i] = Color.rgb(Color.red(0), Color.green(0), Color.blue(0));
            }
        }
    }

    private static void setOpaquePixel(int[] pixels, int x, int y, int w, int color) {
        pixels[(w * y) + x] = Color.rgb(Color.red(color), Color.green(color), Color.blue(color));
    }

    private static boolean inBounds(int x, int y, int w, int h) {
        return x >= 0 && y >= 0 && x < w && y < h;
    }

    /**
     * Uses the mask width as the row stride; it equals w because pixels was sized from this mask.
     */
    private static boolean canVisit(int x, int y, Bitmap mask, int[] pixels) {
        return !isFilled(pixels, x, y, mask.getWidth()) && isTransparent(mask, x, y);
    }

    /**
     * An alpha from 0 to 127 counts as open area; 128 and above counts as a line.
     */
    private static boolean isTransparent(Bitmap image, int x, int y) {
        return Color.alpha(image.getPixel(x, y)) < 127.5f;
    }

    private static boolean isFilled(int[] pixels, int x, int y, int w) {
        return getPixel(pixels, x, y, w) != Integer.MAX_VALUE;
    }

    /**
     * A cache hit returns without touching the mask. Otherwise the mask must be non-null.
     */
    private static FillResult build(String filename, Bitmap mask, Context context) {
        FillResult result = loadCached(filename, context);
        if (result != null) {
            return result;
        }
        int w = mask.getWidth();
        int h = mask.getHeight();
        int[] pixels = new int[(w * h)];
        Arrays.fill(pixels, Integer.MAX_VALUE);
        int regionCount = fillRegions(mask, pixels, w, h, new LinkedList<PixelPoint>());

        // Each pass needs a fresh snapshot of the previous pass. With regions on both sides, a
        // line up to six pixels wide is fully covered; in a wider line the middle stays
        // transparent until fillBlack.
        Bitmap tmp = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        FloodFiller.bleedColors(tmp, pixels, w, h);
        tmp.recycle();

        Bitmap tmp2 = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        FloodFiller.bleedColors(tmp2, pixels, w, h);
        tmp2.recycle();

        Bitmap tmp3 = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        FloodFiller.bleedColors(tmp3, pixels, w, h);

        FloodFiller.fillBlack(pixels, w, h);
        tmp3.recycle();

        FillResult result2 = new  FillResult(regionCount, Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888));
        FloodFiller.saveCached(filename, result2, context);
        return result2;
    }

    private static void clearPixel(int[] pixels, int x, int y, int w) {
        pixels[(w * y) + x] = Color.argb(0, 0, 0, 0);
    }

    private static void setPixel(int[] pixels, int x, int y, int w, int color) {
        pixels[(w * y) + x] = color;
    }

    private static int getPixel(int[] pixels, int x, int y, int w) {
        return pixels[(w * y) + x];
    }
}
