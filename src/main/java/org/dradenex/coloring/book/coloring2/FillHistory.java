package org.dradenex.coloring.book.coloring2;

import android.content.Context;

import com.google.gson.Gson;

import org.dradenex.coloring.book.util.DisplayUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * The fills of one book that stand, oldest first. A none() entry takes back the last of them.
 * The renderer adds on the GL thread while the screen saves on the main thread.
 */
public class FillHistory implements Iterable<ColorFill> {
    private final String name;
    private final List<ColorFill> fills = new ArrayList<>();

    public FillHistory(String name) {
        this.name = name;
    }

    public synchronized void add(ColorFill fill) {
        if (!fill.isNone()) {
            fills.add(fill);
        } else if (!fills.isEmpty()) {
            fills.remove(fills.size() - 1);
        }
    }

    /**
     * The fill an undo takes back, or null when none stands.
     */
    public synchronized ColorFill last() {
        return fills.isEmpty() ? null : fills.get(fills.size() - 1);
    }

    public synchronized int getCount() {
        return fills.size();
    }

    @Override
    public synchronized Iterator<ColorFill> iterator() {
        return new ArrayList<>(fills).iterator();
    }

    private File fileOf(Context context) {
        return new File(context.getDir("fh", Context.MODE_PRIVATE), name + ".json");
    }

    public void save(Context context) {
        String json;
        synchronized (this) {
            json = new Gson().toJson(fills);
        }
        try {
            FileOutputStream out = new FileOutputStream(fileOf(context));
            out.write(json.getBytes("UTF-8"));
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts the saved fills in place of the ones held; with nothing saved the history stays as is.
     */
    public void load(Context context) {
        File file = fileOf(context);
        if (!file.exists()) return;
        try {
            ColorFill[] saved = new Gson().fromJson(DisplayUtils.readString(new FileInputStream(file)), ColorFill[].class);
            synchronized (this) {
                fills.clear();
                fills.addAll(Arrays.asList(saved));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
