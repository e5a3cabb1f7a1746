package org.dradenex.coloring.book;

import android.os.Looper;

import org.dradenex.coloring.book.library.LibraryManager;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test help: a fresh library for each test (LibraryManager is a singleton that outlives the
 * application Robolectric makes per test), and waiting for work that runs off the main thread.
 */
public class TestApp {

    /**
     * Starts a new LibraryManager on this test's application and waits until it has loaded.
     */
    public static LibraryManager freshLibrary() throws Exception {
        Field instance = LibraryManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        LibraryManager.init(RuntimeEnvironment.getApplication());
        LibraryManager manager = LibraryManager.getInstance();
        Field categories = LibraryManager.class.getDeclaredField("categories");
        categories.setAccessible(true);
        for (int i = 0; i < 500 && (categories.get(manager) == null || manager.getCategoryCount() < LibraryManager.CATEGORIES.length); i++) {
            Thread.sleep(20);
        }
        // The loader thread goes on with the downloaded templates and the saved works.
        Thread.sleep(200);
        return manager;
    }

    /**
     * Runs the main looper until the condition holds, or fails after about ten seconds.
     */
    public static void waitFor(Condition condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            // Advancing the clock also lets the delayed messages of background loopers (Picasso's
            // batches) come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.holds()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    public interface Condition {
        boolean holds() throws Exception;
    }
}
