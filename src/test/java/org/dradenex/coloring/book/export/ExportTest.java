package org.dradenex.coloring.book.export;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;

import org.dradenex.coloring.book.R;
import org.dradenex.coloring.book.TestApp;
import org.dradenex.coloring.book.library.LibraryItem;
import org.dradenex.coloring.book.library.LibraryManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExportTest {

    /** Near blue on the left half, near red on the right (JPEG and RGB_565 shift colours a little). */
    private static boolean blueLeftRedRight(Bitmap bmp) {
        int left = bmp.getPixel(bmp.getWidth() / 4, bmp.getHeight() / 2);
        int right = bmp.getPixel(bmp.getWidth() * 3 / 4, bmp.getHeight() / 2);
        return Color.blue(left) > 200 && Color.red(left) < 60 && Color.red(right) > 200 && Color.blue(right) < 60;
    }

    private static Bitmap shown(CollageView view) {
        Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bmp));
        return bmp;
    }

    @Test
    public void showsTheSavedDrawingAndNextFramesTheRenderedImage() throws Exception {
        TestApp.freshLibrary();
        // A saved library drawing: the editor resolves its key, and its save writes the coloured
        // page as the item's JPEG (a GL read-back there; drawn here).
        LibraryItem drawing = LibraryManager.getInstance().resolveItem("v3x_garden1");
        Bitmap page = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.RED);
        Canvas canvas = new Canvas(page);
        canvas.clipRect(0, 0, 128, 256);
        canvas.drawColor(Color.BLUE);
        FileOutputStream out = new FileOutputStream(drawing.getJpgFile());
        page.compress(Bitmap.CompressFormat.JPEG, 80, out);
        out.close();

        // What onClickDone hands over; the texture ids only mean something in the editor's GL context.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExportActivity.class)
                .putExtra("drawing", drawing.toJson()).putExtra("texture", 0)
                .putExtra("outline", 0).putExtra("indexTexture", 0);
        ExportActivity activity = Robolectric.buildActivity(ExportActivity.class, intent).setup().get();
        final CollageView view = (CollageView) activity.findViewById(R.id.collage_view);
        assertTrue(view.getWidth() > 0 && view.getWidth() == view.getHeight());
        TestApp.waitFor(new TestApp.Condition() {
            public boolean holds() {
                return blueLeftRedRight(shown(view));
            }
        });

        activity.findViewById(R.id.next).performClick();
        Intent frame = shadowOf(activity).getNextStartedActivity();
        assertEquals(Frame1Activity.class.getName(), frame.getComponent().getClassName());
        assertEquals(drawing.toJson(), frame.getStringExtra("drawing"));
        Bitmap saved = BitmapFactory.decodeFile(frame.getStringExtra("path"));
        // The renderer's own size: a square the width of the screen.
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, saved.getWidth());
        assertEquals(saved.getWidth(), saved.getHeight());
        assertTrue(blueLeftRedRight(saved));
    }
}
