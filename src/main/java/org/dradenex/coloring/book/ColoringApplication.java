/*
 * Holds the process-wide state that the screens read, set up once in onCreate: the files directory
 * (also copied to SavedWork as its base path), one Picasso instance, the "coloring" preferences
 * file, and the library through LibraryManager. Other classes reach it through the static
 * instance, so getInstance returns null, and getAppDirFile throws, until onCreate has run. The
 * preference methods wrap typed reads and writes, and each put writes with apply, so the change is
 * queued and does not block the caller.
 */
package org.dradenex.coloring.book;

import android.app.Application;
import android.content.SharedPreferences;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dradenex.coloring.book.library.LibraryManager;
import org.dradenex.coloring.book.util.StringTriple;
import org.dradenex.coloring.book.work.SavedWork;

/**
 * Sets up what the screens read: the library, the works folder, the shared Picasso, the
 * preferences and the idea page list.
 */
public class ColoringApplication extends Application {
    /**
     * Set once in onCreate; the Application lives as long as the process, so this reference
     * outlives every screen.
     */
    private static ColoringApplication instance;

    public File appDir;
    private Picasso picasso;
    private SharedPreferences prefs;
    /**
     * Starts empty, not null, so readers get an empty list until setPageList runs. setPageList
     * keeps the caller's list itself, so later changes made through that list show up here.
     */
    private List<StringTriple> pageList = new ArrayList<>();

    public static ColoringApplication getInstance() {
        return instance;
    }

    public static File getAppDirFile() {
        return instance.appDir;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the rest of setup, so the static accessors already work for code run
        // from the steps below.
        instance = this;
        appDir = getFilesDir();
        // Copies the path string into SavedWork's static field once; reassigning appDir later
        // would not update it.
        SavedWork.baseDir = appDir.getAbsolutePath();
        prefs = getSharedPreferences("coloring", MODE_PRIVATE);
        picasso = Picasso.with(this);
        LibraryManager.init(this);
    }

    public Picasso getPicasso() {
        return picasso;
    }

    public List<StringTriple> getPageList() {
        return pageList;
    }

    public void setPageList(List<StringTriple> pageList) {
        this.pageList = pageList;
    }

    public boolean isShowColorTipView() {
        // Defaults to true, so the tip shows until setShowColorTipView(false) has been stored.
        return getBooleanPref("SHOW_COLOR_TIP", true);
    }

    public void setShowColorTipView(boolean show) {
        putBooleanPref("SHOW_COLOR_TIP", show);
    }

    /**
     * The list is stored as one comma-joined string, in order; an absent key gives an empty list.
     */
    public List<String> getStringListPref(String key) {
        String value = prefs.getString(key, "");
        List<String> list = new ArrayList<>();
        if (value.length() > 0) {
            // split drops trailing empty strings, so "a,,b," reads back as [a, "", b], and an item
            // that itself held a comma comes back as two items.
            list.addAll(Arrays.asList(value.split(",")));
        }
        return list;
    }

    public void putStringListPref(String key, List<String> list) {
        StringBuilder value = new StringBuilder();
        for (String item : list) {
            // The comma goes before every item but the first, so [a, b] stores "a,b", and an empty
            // list stores "", which getStringListPref reads back as an empty list.
            if (value.length() > 0) value.append(',');
            value.append(item);
        }
        prefs.edit().putString(key, value.toString()).apply();
    }

    public int getIntPref(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public void putIntPref(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public long getLongPref(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    public void putLongPref(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public boolean getBooleanPref(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public void putBooleanPref(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }
}
