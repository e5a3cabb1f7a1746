package org.dradenex.coloring.book.util;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;

public class AssetUtils {

    /**
     * Reads a file:///android_asset/ uri as UTF-8 text.
     */
    public static String readAsset(Context context, Uri uri) throws IOException {
        // The first path segment is "android_asset"; the rest is the path inside the assets.
        String path = uri.getPath().substring("/android_asset/".length());
        return DisplayUtils.readString(context.getAssets().open(path));
    }
}
