/*
 * Frees a bitmap's pixel memory with recycle, but does nothing on devices older than Honeycomb.
 */
package org.dradenex.coloring.book.coloring2;

import android.graphics.Bitmap;
import android.os.Build;

public final class BitmapUtils {
    public static void recycle(Bitmap bitmap) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            bitmap.recycle();
        }
    }
}
