/*
 * Checks the more-apps screen's built-in list against a shadow package manager in which one listed
 * package is installed, with a launcher activity, before the screen starts and another listed
 * package is not. The installed row shows an open view and its tap starts that launcher activity;
 * the missing row shows a download button and its tap opens a store details page.
 */
package org.dradenex.coloring.book.home;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.dradenex.coloring.book.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * More apps: the built-in list (nothing configured online); an installed app opens, a missing one
 * goes to its store page.
 */
@RunWith(RobolectricTestRunner.class)
public class MoreTest {

    @Test
    public void builtInListOpensAnInstalledAppAndTheStorePageOfAMissingOne() {
        String installed = "com.dradenex.mandalas.coloring";
        // Registering the package together with a MAIN/LAUNCHER filter lets a launch intent for it
        // resolve to the main component.
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = installed;
        packages.installPackage(info);
        ComponentName main = new ComponentName(installed, installed + ".Main");
        packages.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, filter);

        MoreActivity activity = Robolectric.buildActivity(MoreActivity.class).setup().get();
        // Idling the main looper lets the list be built and the progress bar hidden before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);
        // The built-in list is expected to give three rows.
        assertEquals(3, list.getChildCount());
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());

        // Row 1 is the installed package's row.
        View row = list.getChildAt(1);
        assertEquals("Mandala Coloring", ((TextView) row.findViewById(R.id.patchTextView)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.openView).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.patchDownloadBtn).getVisibility());
        row.performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        // The tap must target exactly the component registered above.
        assertEquals(main, open.getComponent());

        row = list.getChildAt(2);
        assertEquals(View.GONE, row.findViewById(R.id.openView).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.patchDownloadBtn).getVisibility());
        row.performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store intent is ACTION_VIEW with a market details URI for the missing package.
        assertEquals("market://details?id=com.dradenex.coloring", store.getDataString());
    }
}
