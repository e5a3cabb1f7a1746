package org.dradenex.coloring.book.work;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.dradenex.coloring.book.ColoringApplication;
import org.dradenex.coloring.book.library.LibraryManager;
import org.dradenex.coloring.book.util.DisplayUtils;
import org.dradenex.coloring.book.util.TemplateItem;

/**
 * A work in progress: its page and its fills. In baseDir a work <workId>_<page> has the work
 * image (.jpg), the share image with the page's lines (.png) and its strokes (.json).
 */
public class SavedWork implements Serializable {
    public static String baseDir;
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public String imagePath;
    public String category;
    public String name;
    public List<Stroke> strokes = new ArrayList<>();

    public interface DoneListener {
        void onDone();
    }

    public interface SaveListener {
        void onSaved(boolean isSuccess);
    }

    private static String basePathOf(String workId, String name) {
        return baseDir + File.separator + workId + "_" + name;
    }

    public static String sharePathOf(TemplateItem item) {
        return basePathOf(item.workId, item.name) + ".png";
    }

    public static String jsonPathOf(TemplateItem item) {
        return basePathOf(item.workId, item.name) + ".json";
    }

    /**
     * The strokes saved for a work, or null when it has none.
     */
    public static SavedWork load(String category, String workId, String name) {
        File file = new File(basePathOf(workId, name) + ".json");
        if (!file.exists()) return null;
        try {
            return new Gson().fromJson(DisplayUtils.readString(new FileInputStream(file)), SavedWork.class);
        } catch (Exception e) {
            return null;
        }
    }

    public synchronized void addStroke(int x, int y, int color, int oldColor) {
        Stroke stroke = new Stroke();
        stroke.left = x;
        stroke.top = y;
        stroke.right = color;
        stroke.bottom = oldColor;
        strokes.add(stroke);
    }

    public synchronized Stroke popStroke() {
        if (strokes.isEmpty()) return null;
        return strokes.remove(strokes.size() - 1);
    }

    /**
     * Writes the work image, the share image (the work under the page's lines) and the strokes,
     * then lists the work in My Works. Runs off the main thread.
     */
    public boolean saveWork(Bitmap workBitmap, TemplateItem item) {
        if (workBitmap == null) return false;
        try {
            if (item.workImagePath == null) {
                item.workImagePath = basePathOf(item.workId, item.name) + ".jpg";
            }
            writeBitmap(workBitmap, item.workImagePath, Bitmap.CompressFormat.JPEG);

            Bitmap share = workBitmap.copy(Bitmap.Config.ARGB_8888, true);
            Bitmap lines = Picasso.with(ColoringApplication.getInstance()).load(imagePath).get();
            new Canvas(share).drawBitmap(lines, null, new Rect(0, 0, share.getWidth(), share.getHeight()), null);
            writeBitmap(share, sharePathOf(item), Bitmap.CompressFormat.PNG);
            share.recycle();

            String json;
            synchronized (this) {
                json = new Gson().toJson(this);
            }
            FileOutputStream out = new FileOutputStream(jsonPathOf(item));
            out.write(json.getBytes("UTF-8"));
            out.close();
            LibraryManager.getInstance().addWork(item);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void writeBitmap(Bitmap bitmap, String path, Bitmap.CompressFormat format) throws IOException {
        FileOutputStream out = new FileOutputStream(path);
        bitmap.compress(format, 100, out);
        out.close();
    }

    /**
     * Writes the bitmap on the executor and tells the listener on the main thread.
     */
    public static void saveBitmapAsync(final Bitmap bitmap, final String path, final Bitmap.CompressFormat format,
                                       final boolean recycle, final SaveListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // With no bitmap the file is left as it is and the save reports failure.
                boolean saved = bitmap != null;
                try {
                    if (saved) writeBitmap(bitmap, path, format);
                } catch (Exception e) {
                    saved = false;
                }
                if (recycle && bitmap != null) bitmap.recycle();
                final boolean result = saved;
                if (listener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSaved(result);
                        }
                    });
                }
            }
        });
    }
}
