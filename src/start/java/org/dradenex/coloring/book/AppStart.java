/*
 * Follows the app start in one Robolectric test. It builds the launcher with extras taken from
 * system properties, then advances the main looper until the launcher starts another activity. It
 * builds that activity from the intent the launcher sent, lets it settle and draws its decor view
 * into a PNG. The launcher itself is never looked at past setup; only the intent it started is
 * followed.
 */
package org.dradenex.coloring.book;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.dradenex.coloring.book.home.LauncherActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app with Robolectric as the host: LauncherActivity with the optional extras
 * categoryName and subAction (system properties), lets it route, prints the screen it opened and
 * writes target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class);
        // Extras are added only when their property is set, so a plain run gives the launcher
        // none.
        if (System.getProperty("categoryName") != null) {
            intent.putExtra("categoryName", System.getProperty("categoryName"));
        }
        if (System.getProperty("subAction") != null) {
            intent.putExtra("subAction", System.getProperty("subAction"));
        }
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
        Intent next = null;
        // Polls at most 100 times, each with 100 ms of real sleep plus 100 ms of looper time,
        // about ten seconds in all, so that background work can post back before the loop gives
        // up.
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            next = shadowOf(launcher).getNextStartedActivity();
        }
        if (next == null) throw new IllegalStateException("the launcher opened no screen");

        // The class comes from the intent's component name, so the screen is built just as the
        // launcher addressed it.
        Class<? extends Activity> screenClass = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(screenClass, next).setup().get();
        // Twenty more rounds of sleep and looper time, about two seconds, let the screen finish
        // its own start-up before it is drawn.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        View root = screen.getWindow().getDecorView();
        // createBitmap needs a non-zero width and height, so the decor view must be laid out by
        // this point.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/start-screen.png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Opened " + screenClass.getSimpleName() + " \"" + screen.getTitle() + "\"; screen written to " + file.getAbsolutePath());
    }
}
