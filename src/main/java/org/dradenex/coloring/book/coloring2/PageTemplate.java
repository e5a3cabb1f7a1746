/*
 * Adapts a template item into a page source: its title is the item's name, and its bitmap is
 * downloaded from the item's template URL.
 */
package org.dradenex.coloring.book.coloring2;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import org.dradenex.coloring.book.ColoringApplication;
import org.dradenex.coloring.book.util.TemplateItem;

public class PageTemplate extends PageSource {

    private TemplateItem page;

    public PageTemplate(TemplateItem page) {
        this.page = page;
    }

    @Override
    public String getTitle() {
        return page.name;
    }

    public Uri getUri() {
        return Uri.parse(page.getTemplateUrl());
    }

    /**
     * Uses Picasso's blocking get, so it must be called off the main thread. Skipping both the
     * cache read and the cache store makes each call decode a fresh bitmap. Any failure is logged
     * under "tpl" and returns null.
     */
    @Override
    public Bitmap loadBitmap() {
        try {
            return Picasso.with(ColoringApplication.getInstance())
                    .load(getUri())
                    .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                    .get();
        } catch (Exception e) {
            Log.e("tpl", e.getMessage(), e);
        }
        return null;
    }
}
