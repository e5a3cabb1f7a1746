/*
 * Holds a saved painting's bitmap and URI, handed to onSaved when saving succeeds.
 */
package org.dradenex.coloring.book.coloring2;

import android.graphics.Bitmap;
import android.net.Uri;

public class ShareResult {

    private Bitmap bitmap;
    private Uri uri;

    public ShareResult(Bitmap bitmap, Uri uri) {
        this.bitmap = bitmap;
        this.uri = uri;
    }

}
