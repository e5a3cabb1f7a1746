/*
 * Robolectric tests of MeasureKeyboardActivity, started with "Hello" in the "text" extra. The
 * keyboard is simulated by giving the root view bottom padding, laying it out again and firing a
 * global layout by hand. On that event the activity finishes with result code 1, the text and a
 * height of at least the padding. A touch on the root at (10, 10) finishes it with
 * RESULT_CANCELED.
 */
package org.dradenex.coloring.book.export;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.dradenex.coloring.book.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MeasureKeyboardActivityTest {

    private ActivityController<MeasureKeyboardActivity> start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MeasureKeyboardActivity.class);
        intent.putExtra("text", "Hello");
        return Robolectric.buildActivity(MeasureKeyboardActivity.class, intent).setup();
    }

    @Test
    public void returnsTheTextAndTheHeightOnceTheKeyboardPushesTheFieldUp() {
        MeasureKeyboardActivity activity = start().get();
        assertTrue(!activity.isFinishing());
        // The keyboard resizes the window (adjustResize): the field moves up by its height.
        View root = activity.findViewById(R.id.root_view);
        // Bottom padding of 300 shrinks the area above it, so after the layout below the field
        // sits at least 300 higher.
        root.setPadding(0, 0, 0, 300);
        // Re-measures at the current size, so only the padding changes.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(root.getLeft(), root.getTop(), root.getRight(), root.getBottom());
        // The activity reacts to global layout, which Robolectric does not fire by itself after a
        // manual layout.
        root.getViewTreeObserver().dispatchOnGlobalLayout();

        assertTrue(activity.isFinishing());
        // 1 is Activity.RESULT_FIRST_USER, the value this activity returns on success.
        assertEquals(1, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("Hello", result.getStringExtra("text"));
        assertTrue(result.getIntExtra("height", 0) >= 300);
    }

    @Test
    public void aTouchOutsideCancels() {
        MeasureKeyboardActivity activity = start().get();
        long now = SystemClock.uptimeMillis();
        // A down event on the root view at (10, 10) is enough to cancel, with no up event.
        activity.findViewById(R.id.root_view).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
