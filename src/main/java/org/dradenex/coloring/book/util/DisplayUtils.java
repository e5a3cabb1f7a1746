/*
 * Converts dp to pixels, reads the screen size from the display metrics, checks whether a package
 * is installed and reads a stream into a UTF-8 string. getTargetSize builds on the two screen-size
 * methods.
 */
package org.dradenex.coloring.book.util;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DisplayUtils {
    public static int dpToPx(Context context, float dp) {
        // Rounds to the nearest pixel: 1.3 dp at density 1.5 is 1.95, so 2 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Side of the square a page is loaded at: the screen's shorter side.
     */
    public static int getTargetSize(Context context) {
        return Math.min(getScreenWidth(context), getScreenHeight(context));
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // Only whether the lookup succeeds matters; flag 0 asks for no extra details.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String readString(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // Copies 4096-byte chunks until read returns -1 at the end of the stream.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        // Closes the caller's stream, so it cannot be read again afterwards.
        in.close();
        return out.toString("UTF-8");
    }
}
