/*
 * Robolectric tests of EditorActivity and its DrawingView, opened by a library key. open() waits
 * until the view's index and colors2 bitmaps exist, then idles the main looper. The tests cover
 * region indices and cell values at page points, and palette paging per palette type. They also
 * cover colour broadcasts, with and without the dropper, and paint, undo, redo and reset. The last
 * test covers saving and reloading the cell bitmaps and the drawing joining My Works. setUp resets
 * the library and AppDataSaver before each test so state from one test does not leak into the
 * next.
 */
package org.dradenex.coloring.book.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;

import org.dradenex.coloring.book.ColoringApplication;
import org.dradenex.coloring.book.R;
import org.dradenex.coloring.book.TestApp;
import org.dradenex.coloring.book.colorpicker.PaletteData;
import org.dradenex.coloring.book.library.LibraryManager;
import org.dradenex.coloring.book.util.AppDataSaver;
import org.dradenex.coloring.book.util.TemplateItem;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest {
    /**
     * All 64 bits set: the value colorAt reports for an unpainted cell.
     */
    static final long WHITE = 0xffffffffffffffffL;

    @Before
    public void setUp() throws Exception {
        TestApp.freshLibrary();
        AppDataSaver.init();
    }

    /**
     * The key travels in the "name" extra. The bitmaps are built off the test thread, hence the
     * polling, and the idle afterwards runs what their completion posted.
     */
    static EditorActivity open(String key) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditorActivity.class);
        intent.putExtra("name", key);
        final EditorActivity activity = Robolectric.buildActivity(EditorActivity.class, intent).setup().get();
        TestApp.waitFor(new TestApp.Condition() {
            @Override
            public boolean holds() {
                return activity.drawingView.indexBitmap != null && activity.drawingView.colors2Bitmap != null;
            }
        });
        idle();
        return activity;
    }

    static void idle() {
        // idleFor also runs tasks delayed by up to two seconds, not just those due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    static void click(EditorActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * The colour arrives as the scheme-specific part of a "color:" URI, and "isPicker" marks a
     * colour taken with the dropper. Delivery is posted to the main looper, hence the idle.
     */
    static void broadcast(EditorActivity activity, String hex, boolean fromDropper) {
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setData(Uri.fromParts("color", hex, null));
        intent.putExtra("isPicker", fromDropper);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        idle();
    }

    @Test
    public void opensTheDrawingOfAKey() throws Exception {
        EditorActivity activity = open("v3x_garden1");
        DrawingView view = activity.drawingView;
        assertEquals("library/garden/garden1.png", activity.drawing.pngPath);
        // The index map's regions: outside the ring, left and right of the bar.
        assertEquals(1, view.colorIndexAt(5, 5));
        assertEquals(2, view.colorIndexAt(60, 100));
        assertEquals(3, view.colorIndexAt(140, 100));
        assertTrue(view.cellSizes[2] > 2);
        // Nothing is painted yet, so the left region is still white.
        assertEquals(WHITE, view.colorAt(60, 100));
    }

    @Test
    public void pagerShowsEachTypeStopsAtTheEndsAndKeepsEachTypesPage() throws Exception {
        EditorActivity activity = open("v3x_garden1");
        // The editor opens on the gradient type, and the adapter hands out the shared PaletteData
        // objects themselves.
        assertEquals(PaletteData.gradients.length, activity.paletteAdapter.getItemCount());
        assertSame(PaletteData.gradients[1], activity.paletteAdapter.getPalette(1));

        // Left at position 0 keeps 0 and disables the left button. Pressing right gradients.length
        // times, one more than needed, stops at the last page.
        click(activity, R.id.palette_pager_left);
        assertEquals(0, activity.palettePager.getCurrentPosition());
        assertFalse(activity.paletteLeftButton.isEnabled());
        for (int i = 0; i < PaletteData.gradients.length; i++) {
            click(activity, R.id.palette_pager_right);
        }
        assertEquals(PaletteData.gradients.length - 1, activity.palettePager.getCurrentPosition());
        assertFalse(activity.paletteRightButton.isEnabled());
        assertTrue(activity.paletteLeftButton.isEnabled());

        click(activity, R.id.paletteMenuButton);
        // The first switch to hues starts at page 0; one press on right moves to 1.
        click(activity, R.id.button_hues);
        assertEquals(PaletteData.hues.length, activity.paletteAdapter.getItemCount());
        assertSame(PaletteData.hues[0], activity.paletteAdapter.getPalette(0));
        assertEquals(0, activity.palettePager.getCurrentPosition());
        click(activity, R.id.palette_pager_right);
        assertEquals(1, activity.palettePager.getCurrentPosition());

        click(activity, R.id.paletteMenuButton);
        click(activity, R.id.button_gradients);
        // Back on gradients the pager returns to the last page, and hues returns to 1, so each
        // type keeps its own position; palettes starts at 0.
        assertEquals(PaletteData.gradients.length - 1, activity.palettePager.getCurrentPosition());
        click(activity, R.id.paletteMenuButton);
        click(activity, R.id.button_hues);
        assertEquals(1, activity.palettePager.getCurrentPosition());
        click(activity, R.id.paletteMenuButton);
        click(activity, R.id.button_palettes);
        assertSame(PaletteData.recentPalettes[0], activity.paletteAdapter.getPalette(0));
        assertEquals(0, activity.palettePager.getCurrentPosition());
    }

    @Test
    public void colorBroadcastSetsAndStoresTheColorAndTheDroppersJoinsRecent() throws Exception {
        EditorActivity activity = open("v3x_garden1");
        // A plain broadcast sets the current colour and stores it as the long "colorLong", but
        // does not add it to the recent palette.
        broadcast(activity, "ff336699", false);
        assertEquals(0xff336699L, activity.drawingView.currentColor);
        assertEquals(0xff336699L, activity.getEditorPrefs().getLong("colorLong", 0));
        assertEquals(-1, PaletteData.recentPalettes[2].indexOfColor(0xff336699));

        // The dropper button puts the view into its long-press state. The dropper's broadcast then
        // deselects the button and stores the colour in a recent slot under
        // "PICKER_COLORS_recent_" plus the slot index.
        click(activity, R.id.action_dropper);
        assertTrue(activity.drawingView.longPressed);
        broadcast(activity, "ff112233", true);
        assertFalse(activity.dropperButton.isSelected());
        int slot = PaletteData.recentPalettes[2].indexOfColor(0xff112233);
        assertNotEquals(-1, slot);
        assertEquals(0xff112233, ColoringApplication.getInstance().getIntPref("PICKER_COLORS_recent_" + slot, 0));
        // The pager turns to the palettes type, on the recent page.
        assertSame(PaletteData.recentPalettes[2], activity.paletteAdapter.getPalette(2));
        assertEquals(2, activity.palettePager.getCurrentPosition());
    }

    @Test
    public void paintUndoRedoAndResetChangeTheCells() throws Exception {
        EditorActivity activity = open("v3x_garden1");
        DrawingView view = activity.drawingView;
        // A tap left of the bar, in the middle of the unmoved page.
        view.setCurrentColor(0xff336699L);
        long time = SystemClock.uptimeMillis();
        // The point is 30% across and halfway down the view, which on the unmoved page lands on
        // (60, 100), left of the bar.
        float x = view.getWidth() * 0.3f, y = view.getHeight() * 0.5f;
        view.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.onTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        // A solid colour fills the upper 32 bits with ones and keeps the colour in the lower 32.
        assertEquals(0xffffffff00000000L | 0xff336699L, view.colorAt(60, 100));
        assertEquals(WHITE, view.colorAt(140, 100));

        // A gradient colour packs the tap point and the cell size in the upper half.
        view.paintAt(140, 100, 0x80e53935L);
        long cell = view.colorAt(140, 100);
        assertEquals(0x80e53935L, cell & 0xffffffffL);
        // For (140, 100) the integer arithmetic gives 140*256/200 = 179 and 100*256/200 = 128. The
        // upper half is 179 with bit 15 set, cellSizes[3]+128 in bits 16 to 23, and 128 in the top
        // byte.
        assertEquals((140 * 256 / 200) | 0x8000 | ((view.cellSizes[3] + 128) << 16) | ((100 * 256 / 200) << 24),
                (int) (cell >>> 32));

        // Undo reverts only the newest paint, the gradient, and leaves the earlier blue cell.
        click(activity, R.id.action_undo);
        assertEquals(WHITE, view.colorAt(140, 100));
        assertEquals(0xffffffff00000000L | 0xff336699L, view.colorAt(60, 100));
        activity.onClickRedo(null);
        assertEquals(cell, view.colorAt(140, 100));
        // Only one paint was undone, so a second redo changes nothing.
        activity.onClickRedo(null);
        assertEquals(cell, view.colorAt(140, 100));

        // Painting after an undo drops what could be redone.
        click(activity, R.id.action_undo);
        view.paintAt(5, 5, 0xff00ff00L);
        assertFalse(view.canRedo());

        // A long press on undo asks, then resets: all white, nothing left to undo.
        activity.undoButton.performLongClick();
        idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(WHITE, view.colorAt(60, 100));
        assertEquals(WHITE, view.colorAt(5, 5));
        assertFalse(view.canUndo());
        // After the reset, undo has nothing to revert, so the cell stays white.
        click(activity, R.id.action_undo);
        assertEquals(WHITE, view.colorAt(60, 100));
    }

    @Test
    public void savedCellsLoadUnchangedAndTheDrawingJoinsMyWorks() throws Exception {
        EditorActivity activity = open("v3x_garden1");
        DrawingView view = activity.drawingView;
        // One solid and one gradient paint. Only the 64×64 top-left block of each bitmap is
        // compared after reloading.
        view.paintAt(60, 100, 0xff336699L);
        view.paintAt(140, 100, 0x80e53935L);
        int[] colors = new int[64 * 64], colors2 = new int[64 * 64];
        view.colorsBitmap.getPixels(colors, 0, 64, 0, 0, 64, 64);
        view.colors2Bitmap.getPixels(colors2, 0, 64, 0, 0, 64, 64);

        // What save() does besides the GL read-back of the picture.
        FileOutputStream out = new FileOutputStream(activity.drawing.getPngFile());
        // save writes both cell bitmaps to the drawing's PNG file and reports success.
        assertTrue(new DrawingLoader().save(out, view.colorsBitmap, view.colors2Bitmap));
        out.close();
        // The key "v3x_garden1" yields workId "v3x" and name "garden1". The new work, at index 0,
        // shows the drawing's JPEG.
        LibraryManager.getInstance().copyWorkFromItem(activity.drawing);
        TemplateItem work = LibraryManager.getInstance().getMyWorks().items.get(0);
        assertEquals("v3x", work.workId);
        assertEquals("garden1", work.name);
        assertEquals(activity.drawing.getJpgFile().getPath(), work.workImagePath);

        // Reopening the same key loads the saved file, and every compared pixel of both bitmaps
        // must match exactly; the message names the failing cell.
        DrawingView reopened = open("v3x_garden1").drawingView;
        int[] loaded = new int[64 * 64], loaded2 = new int[64 * 64];
        reopened.colorsBitmap.getPixels(loaded, 0, 64, 0, 0, 64, 64);
        reopened.colors2Bitmap.getPixels(loaded2, 0, 64, 0, 0, 64, 64);
        for (int i = 0; i < loaded.length; i++) {
            assertEquals("cell " + i, colors[i], loaded[i]);
            assertEquals("cell " + i, colors2[i], loaded2[i]);
        }
    }
}
