/*
 * Robolectric tests of Frame1Activity and its FrameView. Each test opens the activity on a
 * one-colour green PNG and an empty JSON drawing. Frames are chosen by tapping items of the effect
 * list. The tests poll the view's destination bitmap until a pixel reaches the expected colour.
 * They cover a frame tap and sharing the saved JPEG, and a frame or drawing replaced while the
 * previous one still loads. They also cover one frame image built for two canvas sizes through
 * Picasso, and a locked frame opened by a rewarded video.
 */
package org.dradenex.coloring.book.export;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;

import org.dradenex.coloring.book.ColoringApplication;
import org.dradenex.coloring.book.R;
import org.dradenex.coloring.book.TestApp;
import org.dradenex.coloring.book.home.ShareActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FrameTest {
    /**
     * GREEN is the drawing's colour; the other two are the colours the tests expect at the edges
     * of the frames at positions 1 and 2.
     */
    private static final int GREEN = 0xFF00FF00, FRAME1_RED = 0xFFE53935, FRAME2_BLUE = 0xFF1E88E5;

    /** A drawing of one colour in the app directory. */
    private static String png(String name, int color) throws Exception {
        File drawing = new File(ColoringApplication.getAppDirFile(), name);
        Bitmap bmp = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        FileOutputStream out = new FileOutputStream(drawing);
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return drawing.getAbsolutePath();
    }

    /**
     * Each test resets the library first, then passes the drawing's path and "{}" as the drawing
     * JSON.
     */
    private Frame1Activity open() throws Exception {
        TestApp.freshLibrary();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Frame1Activity.class)
                .putExtra("path", png("work.png", GREEN)).putExtra("drawing", "{}");
        return Robolectric.buildActivity(Frame1Activity.class, intent).setup().get();
    }

    /** Renders until the pixel has the colour. */
    private static void awaitPixel(final FrameView view, final int x, final int y, final int color) throws Exception {
        TestApp.waitFor(new TestApp.Condition() {
            public boolean holds() {
                // getDestBmp is called on every poll, and each call draws again, so polling also
                // moves pending loads along.
                return view.getDestBmp().getPixel(x, y) == color;
            }
        });
    }

    private static void tap(Frame1Activity activity, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.effect_scroll);
        // findViewHolderForAdapterPosition returns null for an item that is not laid out, so the
        // tapped positions must be on screen.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void frameTapChangesTheImageAndDoneSharesTheSavedFile() throws Exception {
        Frame1Activity activity = open();
        FrameView view = (FrameView) activity.findViewById(R.id.frame_view);
        // A pixel two in from the left edge, halfway down, lies in the frame strip once a frame is
        // set.
        int side = view.getDestBmp().getWidth();
        awaitPixel(view, 2, side / 2, GREEN);

        tap(activity, 1);
        // The frame's left strip and corner, tiled and scaled by FrameOverlay; the drawing inside.
        awaitPixel(view, 2, side / 2, FRAME1_RED);
        assertEquals(FRAME1_RED, view.getDestBmp().getPixel(2, 2));
        // The centre stays green: the frame only covers the edges.
        assertEquals(GREEN, view.getDestBmp().getPixel(side / 2, side / 2));

        activity.findViewById(R.id.done).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals("{}", share.getStringExtra("drawing"));
        File saved = new File(share.getStringExtra("path"));
        // Done saves "dradenex.jpg" in the app directory and passes it and the unchanged drawing
        // JSON to ShareActivity.
        assertEquals(new File(ColoringApplication.getAppDirFile(), "dradenex.jpg"), saved);
        Bitmap jpg = BitmapFactory.decodeStream(new FileInputStream(saved));
        // The saved image has the view's side length.
        assertEquals(side, jpg.getWidth());
        // JPEG: near colours.
        assertTrue(Color.green(jpg.getPixel(side / 2, side / 2)) > 200 && Color.red(jpg.getPixel(side / 2, side / 2)) < 60);
        assertTrue(Color.red(jpg.getPixel(2, 2)) > 180 && Color.green(jpg.getPixel(2, 2)) < 100);
    }

    @Test
    public void aFrameTappedWhileTheLastOneLoadsShowsInItsPlace() throws Exception {
        Frame1Activity activity = open();
        FrameView view = (FrameView) activity.findViewById(R.id.frame_view);
        tap(activity, 1);
        // The draw after the tap starts loading frame 1.
        view.getDestBmp();
        tap(activity, 2);
        awaitPixel(view, 2, 2, FRAME2_BLUE);
    }

    @Test
    public void aDrawingSetWhileTheLastOneLoadsShowsInItsPlace() throws Exception {
        FrameView view = (FrameView) open().findViewById(R.id.frame_view);
        // The same race with drawings: the red source starts loading, the blue one replaces it,
        // and the centre must end up blue.
        view.setSrcPath("file://" + png("red.png", Color.RED));
        view.getDestBmp();
        view.setSrcPath("file://" + png("blue.png", Color.BLUE));
        int side = view.getDestBmp().getWidth();
        awaitPixel(view, side / 2, side / 2, Color.BLUE);
    }

    @Test
    public void oneFrameImageForTwoCanvasSizesIsBuiltForEach() throws Exception {
        String url = open().stickers.get(1).url;
        final Bitmap[] built = new Bitmap[2];
        for (int i = 0; i < 2; i++) {
            final int n = i;
            // The same frame URL parsed for a 320×320 and a 320×384 canvas. Each is loaded at its
            // own scaled size, with the overlay as the Picasso transform.
            FrameOverlay overlay = FrameOverlay.parse(url, 320, 320 + 64 * i);
            Target target = new Target() {
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) { built[n] = bitmap; }
                public void onBitmapFailed(Drawable d) { }
                public void onPrepareLoad(Drawable d) { }
            };
            Picasso.with(RuntimeEnvironment.getApplication()).load(overlay.url)
                    .resize(overlay.getScaledWidth(), overlay.getScaledHeight()).transform(overlay).into(target);
            TestApp.waitFor(new TestApp.Condition() {
                public boolean holds() {
                    return built[n] != null;
                }
            });
        }
        // The taller canvas gets a taller bitmap, so the second load was built for its own size
        // and did not reuse the first result.
        assertTrue(built[1].getHeight() > built[0].getHeight());
    }

    @Test
    public void lockedFrameOffersAVideoThatIsNeverReadyAndOpensOnItsReward() throws Exception {
        Frame1Activity activity = open();
        // The frame at position 3 is locked: the tap opens a dialog, and accepting it with no
        // video ready shows a toast and leaves no frame set.
        tap(activity, 3);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(activity.getString(R.string.video_not_ready), ShadowToast.getTextOfLatestToast());
        FrameView view = (FrameView) activity.findViewById(R.id.frame_view);
        assertNull(view.getFramePath());
        // What the ad network reports once a rewarded video was watched to the end.
        activity.onVideoRewarded();
        // After the reward the same tap applies frame 3's URL.
        tap(activity, 3);
        assertEquals(activity.stickers.get(3).url, view.getFramePath());
    }
}
