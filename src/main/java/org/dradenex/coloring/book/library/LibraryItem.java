/*
 * Describes one saved coloring work by its key: its image files under the application directory, a
 * JSON form of itself, and an ordering and equality used when items are sorted or compared. The
 * ordering uses a numeric id taken from the key's first eight characters, while equality uses only
 * the two image paths and the category id.
 */
package org.dradenex.coloring.book.library;

import com.google.gson.Gson;

import java.io.File;

import org.dradenex.coloring.book.ColoringApplication;

public class LibraryItem implements Comparable {
    protected String key;
    public String jpgPath;
    public String pngPath;
    public String categoryId;
    public long timestamp;

    /**
     * The file lives in the application directory and is named after the key, e.g. key "k1" gives
     * "k1.png".
     */
    public File getPngFile() {
        return new File(ColoringApplication.getInstance().appDir, getKey() + ".png");
    }

    public File getJpgFile() {
        return new File(ColoringApplication.getInstance().appDir, getKey() + ".jpg");
    }


    @Override
    public String toString() {
        return "<" + getKey() + ">";
    }

    public LibraryItem(String libKey) {
        key = libKey;
    }

    public String getKey() {
        return key;
    }

    /**
     * The item as JSON, for handing it to another screen.
     */
    public String toJson() {
        // Gson writes every non-static, non-transient field, so cachedNumericId also appears in
        // the output.
        return new Gson().toJson(this);
    }

    /**
     * -1 means "not parsed yet"; once parsed, the cached value is returned.
     */
    int cachedNumericId = -1;

    public static int clampToInt(long x) {
        // Pins a long to the int range, e.g. 3,000,000,000 becomes Integer.MAX_VALUE, so a
        // timestamp difference cannot wrap to the wrong sign.
        return (int) Math.max(Math.min(x, (long) Integer.MAX_VALUE), (long) Integer.MIN_VALUE);
    }

    public int getNumericId() {
        if (cachedNumericId == -1) {
            try {
                // A key shorter than eight characters, a null key or non-digit characters throw,
                // and the id becomes 0.
                cachedNumericId = Integer.parseInt(getKey().substring(0, 8));
            } catch (Exception ex) {
                cachedNumericId = 0;
            }
        }
        return cachedNumericId;
    }

    @Override
    public int compareTo(Object o) {
        if (!(o instanceof LibraryItem)) return 0;
        LibraryItem another = (LibraryItem) o;
        // Items with a zero id come first, in timestamp order. Equal ids sort by key descending,
        // others ascending.
        if (getNumericId() == 0 || another.getNumericId() == 0) {
            if (getNumericId() != another.getNumericId()) return getNumericId() == 0 ? -1 : 1;
            // With both ids zero, items are ordered by ascending timestamp.
            return clampToInt(timestamp - another.timestamp);
        }
        if (getNumericId() == another.getNumericId()) {
            return -getKey().compareTo(another.getKey());
        } else
            return getKey().compareTo(another.getKey());
    }


    String identity() {
        // Key and timestamp are left out, so two items with the same paths and category are equal
        // even if their keys differ.
        return "LibraryItem:" + jpgPath + "," + categoryId + "," + pngPath;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LibraryItem)) return false;
        return identity().equals(((LibraryItem) o).identity());
    }

    @Override
    public int hashCode() {
        return identity().hashCode();
    }
}
