package org.dradenex.coloring.book;

import android.os.Looper;

import org.dradenex.coloring.book.library.LibraryManager;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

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
        for (int i = 0; i < 100 && categories.get(manager) == null; i++) {
            Thread.sleep(20);
        }
        Thread.sleep(100);
        return manager;
    }

    /**
     * Runs the main looper until the condition holds, or fails after about ten seconds.
     */
    public static void waitFor(Condition condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    public interface Condition {
        boolean holds() throws Exception;
    }
}
