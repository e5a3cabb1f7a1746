package org.dradenex.coloring.book.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A category of pages, or My Works (isMyWorks), newest work first.
 */
public class ArtCollection {
    public String id;
    public String name;
    public String title;
    public int type;
    public boolean isMyWorks;
    public boolean external;
    public String coverPath;
    public List<TemplateItem> items = new ArrayList<>();

    /**
     * Cover of a bundled category, from the assets.
     */
    public static String getImageUri(String category) {
        return "file:///android_asset/covers/" + category + ".jpg";
    }

    public int size() {
        return items.size();
    }

    public TemplateItem get(int index) {
        return items.get(index);
    }

    public void addItem(TemplateItem item) {
        items.add(item);
    }

    /**
     * Puts the item first; an equal item already in the list moves there.
     */
    public void insertItem(TemplateItem item) {
        items.remove(item);
        items.add(0, item);
    }

    public void removeItem(TemplateItem item) {
        items.remove(item);
    }

    /**
     * The first item of that page, or null.
     */
    public TemplateItem findItem(String category, String name) {
        for (TemplateItem item : items) {
            if (item.category.equals(category) && item.name.equals(name)) return item;
        }
        return null;
    }

    /**
     * Copies the work of the given item into this collection's item of the same page.
     */
    public void updateItem(TemplateItem item) {
        if (item == null) return;
        TemplateItem own = findItem(item.category, item.name);
        if (own != null && own != item) {
            own.copyFrom(item);
        }
    }
}
