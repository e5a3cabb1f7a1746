package org.dradenex.coloring.book.coloring2;

import android.content.Context;

import org.dradenex.coloring.book.util.TemplateItem;

/**
 * One page being coloured in the smooth editor.
 */
public class ColoringBook {
    private PageSource source;
    private TemplateItem page;
    private Context context;

    public ColoringBook(PageSource source, TemplateItem page, Context context) {
        this.source = source;
        this.page = page;
        this.context = context.getApplicationContext();
    }
}
