package org.dradenex.coloring.book.coloring2;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import org.dradenex.coloring.book.util.TemplateItem;
import org.dradenex.coloring.book.work.SavedWork;

import java.io.File;
import java.io.IOException;

/**
 * One page being coloured in the smooth editor.
 */
public class ColoringBook {
    private PageSource source;
    private TemplateItem page;
    private Context context;
    private FillHistory history;

    public ColoringBook(PageSource source, TemplateItem page, Context context) {
        this.source = source;
        this.page = page;
        this.context = context.getApplicationContext();
        this.history = new FillHistory(getId());
    }

    /**
     * Names the page's region cache and its history: one per category and page.
     */
    public String getId() {
        return page.category + "_" + page.name;
    }

    public FillHistory getHistory() {
        return history;
    }

    /**
     * A fresh copy of the line art on each call (blocking), or null; FloodFiller recycles the one it gets.
     */
    public Bitmap getBitmap() {
        return source.loadBitmap();
    }

    /**
     * Writes the export to the page's share path, where ShareActivity reads it. A page that has
     * no work yet gets one, named as DetialActivity names them.
     */
    public Uri saveImage(Bitmap bitmap) throws IOException {
        if (TextUtils.isEmpty(page.workId)) {
            page.workId = "v3" + System.currentTimeMillis();
        }
        File file = new File(SavedWork.sharePathOf(page));
        SavedWork.writeBitmap(bitmap, file.getPath(), Bitmap.CompressFormat.PNG);
        return Uri.fromFile(file);
    }
}
