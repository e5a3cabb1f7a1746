/*
 * Robolectric tests with native graphics for the smooth editor's CPU side: the region maps
 * FloodFiller builds and the fill history that backs undo and replay. A FillResult carries a
 * region count and an image whose pixels encode a region id. The tests read ids at chosen points
 * and compare them rather than expecting fixed values. One map is built asynchronously on a worker
 * thread and polled for. Another is built synchronously through getOrBuild, then requested again
 * under the same key. A FillHistory is filled, undone, saved, loaded and replayed.
 */
package org.dradenex.coloring.book.coloring2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.dradenex.coloring.book.TestApp;
import org.dradenex.coloring.book.util.TemplateItem;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Iterator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

/**
 * The smooth editor's CPU side: the region map FloodFiller builds for a page, and the fill history.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SmoothTest {

    /**
     * Masks the pixel with 0xffffff so only the low 24 colour bits count. Two points of one region
     * then compare equal whatever the alpha byte holds.
     */
    private static int id(FillResult result, int x, int y) {
        return 0xffffff & result.image.getPixel(x, y);
    }

    @Test
    public void bookPageGetsARegionPerAreaOfItsOutline() throws Exception {
        // Takes the first template of the "mandalas" category from a freshly reset library. Its
        // loader supplies both the id used as the map key and the outline bitmap.
        TemplateItem page = TestApp.freshLibrary().findCategoryById("mandalas").get(0);
        final Context context = RuntimeEnvironment.getApplication();
        final ColoringBook book = page.createLoader(context);
        // A one-element array lets the anonymous callback, which runs on another thread, hand its
        // result back through a final local.
        final FillResult[] result = new FillResult[1];
        // The renderer loads the page and builds its map off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                FloodFiller.buildAsync(book.getId(), book.getBitmap(), context, new FillCallback() {
                    @Override
                    public void onFilled(FillResult fill) {
                        result[0] = fill;
                    }
                });
            }
        }).start();
        // Waits until the callback has stored a result; every assertion below reads result[0] only
        // after that.
        TestApp.waitFor(new TestApp.Condition() {
            @Override
            public boolean holds() {
                return result[0] != null;
            }
        });

        // A ring split by a bar: outside, inside left, inside right.
        assertEquals(4, result[0].regionCount);
        int outside = id(result[0], 5, 5);
        int left = id(result[0], 70, 100);
        int right = id(result[0], 130, 100);
        // The outside point must not read 0, so 0 is not the id the outer area gets.
        assertNotEquals(0, outside);
        assertNotEquals(outside, left);
        assertNotEquals(outside, right);
        assertNotEquals(left, right);
        // A second point left of the bar, at another height, reads the same id as (70, 100), so
        // the whole left half is one region.
        assertEquals(left, id(result[0], 80, 70));
    }

    @Test
    public void widePageIsMappedAndASecondBuildReadsTheCache() {
        Context context = RuntimeEnvironment.getApplication();
        // A transparent 160×80 page with a black bar over x 60 to 62 and the full height; the bar
        // splits it into a left and a right area.
        Bitmap mask = Bitmap.createBitmap(160, 80, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        new Canvas(mask).drawRect(60, 0, 63, 80, paint);

        FillResult result = FloodFiller.getOrBuild("wide", mask, context);
        assertEquals(3, result.regionCount);
        assertNotEquals(id(result, 20, 40), id(result, 120, 40));
        // The bottom-right corner (159, 79) joins the right area and (0, 79) the left, so the last
        // row and column are mapped too.
        assertEquals(id(result, 120, 40), id(result, 159, 79));
        assertEquals(id(result, 20, 40), id(result, 0, 79));

        // A page with no lines would make one region; the cached map of "wide" comes back instead.
        FillResult cached = FloodFiller.getOrBuild("wide", Bitmap.createBitmap(160, 80, Bitmap.Config.ARGB_8888), context);
        assertEquals(3, cached.regionCount);
        assertEquals(id(result, 120, 40), id(cached, 120, 40));
    }

    @Test
    public void undoGivesBackTheOldColourReplayTheNewAndBothSurviveSaveAndLoad() {
        Context context = RuntimeEnvironment.getApplication();
        // Histories are kept per name; the "other" history loaded at the end stays empty although
        // "book" was saved.
        FillHistory history = new FillHistory("book");
        // As the renderer records a paint: ColorFill.of(selectedColor, oldColor, x, y).
        history.add(ColorFill.of(Color.RED, Color.WHITE, 5, 6));
        history.add(ColorFill.of(Color.BLUE, Color.RED, 5, 6));
        history.add(ColorFill.of(Color.GREEN, Color.WHITE, 40, 50));
        // last().getColor() gives the colour the newest fill replaced, here WHITE under the green
        // fill, which is what an undo paints back.
        assertEquals(Color.WHITE, history.last().getColor());
        // Adding ColorFill.none() acts as an undo: it drops the newest fill, so the count goes
        // from 3 to 2 and the red-over-white fill's colour surfaces.
        history.add(ColorFill.none());
        assertEquals(Color.RED, history.last().getColor());
        assertEquals(2, history.getCount());
        history.save(context);

        FillHistory loaded = new FillHistory("book");
        loaded.load(context);
        Iterator<ColorFill> replay = loaded.iterator();
        // Replay runs oldest first, and getPreviousColor gives the colour each fill put down: RED
        // for the first fill, then BLUE at (5, 6).
        assertEquals(Color.RED, replay.next().getPreviousColor());
        ColorFill fill = replay.next();
        assertEquals(Color.BLUE, fill.getPreviousColor());
        assertEquals(5, fill.getX());
        assertEquals(6, fill.getY());
        assertFalse(replay.hasNext());

        // Undo past the first fill leaves nothing standing, and a history of another book stays empty.
        loaded.add(ColorFill.none());
        loaded.add(ColorFill.none());
        loaded.add(ColorFill.none());
        assertNull(loaded.last());
        assertEquals(0, loaded.getCount());
        FillHistory other = new FillHistory("other");
        other.load(context);
        assertEquals(0, other.getCount());
    }
}
