/*
 * Holds the app-wide catalog of coloring categories and the "my works" collection, built once
 * through init. Loading runs on a background thread in a fixed order: bundled asset categories
 * first, then template folders on disk, then finished works found in the save directory. Template
 * items are matched by name, or as a suffix of a work key, and turned into library items or
 * saved-work entries that are added to "my works" and mirrored into their source category. The
 * dirty flag is set whenever works are added or deleted.
 */
package org.dradenex.coloring.book.library;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.dradenex.coloring.book.ColoringApplication;
import org.dradenex.coloring.book.R;
import org.dradenex.coloring.book.util.ArtCollection;
import org.dradenex.coloring.book.util.TemplateItem;
import org.dradenex.coloring.book.work.SavedWork;

public class LibraryManager {
    private int paintColor = Color.BLUE;

    public boolean pending;
    public boolean dirty;
    public boolean templatesLoaded;
    public static String EXTRA_PAGE = "PAGE";
    public static String EXTRA_BOOK = "BOOK";
    public static String EXTRA_BOOK_NAME = "BOOK_NAME";
    public static String EXTRA_PAGE_INDEX = "PAGE_INDEX";
    /**
     * The array order sets the order in which the bundled categories are listed.
     */
    public static final String[] CATEGORIES = {
            "mandalas",
            "fantasy",
            "bonquets",
            "garden",
            "birds",
            "florals",
            "insects",
            "animals"
    };
    ReadWriteLock lock = new ReentrantReadWriteLock();
    private ArtCollection myWorks;
    private List<ArtCollection> categories;
    private Context appContext;
    private static LibraryManager instance;

    /**
     * Static and filled by the constructor with localized titles keyed by category name; names
     * missing here get a null title.
     */
    private static Map<String, String> categoryNames = new HashMap<String, String>();

    private LibraryManager(Context appContext) {
        this.appContext = appContext;
        categoryNames.put("garden", appContext.getString(R.string.cate_garden));
        categoryNames.put("birds", appContext.getString(R.string.cate_birds));
        categoryNames.put("florals", appContext.getString(R.string.cate_florals));
        categoryNames.put("bonquets", appContext.getString(R.string.cate_bonquets));
        categoryNames.put("insects", appContext.getString(R.string.cate_insects));
        categoryNames.put("fantasy", appContext.getString(R.string.cate_fantasy));
        categoryNames.put("animals", appContext.getString(R.string.cate_animals));
        categoryNames.put("mandalas", appContext.getString(R.string.cate_mandalas));


        // The order matters: loadLibraryCategories creates the categories list, loadTemplates
        // appends to it, and restoreRecentWorks looks up categories in it. Until that first call
        // finishes, categories is null.
        Thread t = new Thread() {
            public void run() {
                loadLibraryCategories();
                loadTemplates();
                // Восстановить сохранённые рисунки в разделе "Мои работы"
                restoreRecentWorks();
            }
        };
        t.start();
    }

    public static void init(Context appContext) {
        // Later calls are ignored, so the first context passed in is the one kept.
        if (instance != null) return;

        instance = new LibraryManager(appContext);
    }

    public static LibraryManager getInstance() {
        return instance;
    }

    /**
     * Returns null when the item's category is unknown. Otherwise the category title is lowercased
     * into the path, e.g. title "Birds" and name "owl" end in "/birds/owl.json".
     */
    public static Uri getJsonUri(TemplateItem ti, Context context) {
        LibraryManager lm = LibraryManager.getInstance();
        ArtCollection artCollection = lm.findCategoryById(ti.category);
        if (artCollection == null) return null;
        return Uri.parse("http://content.example/wp/coloring/" + artCollection.title.toLowerCase() + "/" + ti.name + ".json");
    }

    /**
     * Created lazily on the first add or delete of a work and never put into the categories list.
     * Until then getMyWorks returns null.
     */
    private ArtCollection getOrCreateMyWorks() {
        if (myWorks == null) {
            myWorks = new ArtCollection();
            myWorks.id = "-1";
            myWorks.type = 0;
            myWorks.isMyWorks = true;
            myWorks.title = ColoringApplication.getInstance().getString(R.string.myworks);
        }
        return myWorks;
    }

    public ArtCollection getMyWorks() {
        return myWorks;
    }

    public ArtCollection getCategory(int i) {
        // An out-of-range index gives null instead of throwing.
        if (i >= 0 && i < categories.size()) {
            return categories.get(i);
        } else {
            return null;
        }

    }

    public int getCategoryCount() {
        return categories.size();
    }

    public ArtCollection findCategoryByTitle(String title) {
        if (title == null) return null;
        if (categories == null) return null;
        for (ArtCollection ac : categories) {
            if (ac.title.equals(title)) return ac;
        }
        return null;
    }

    public ArtCollection findCategoryById(String id) {
        for (ArtCollection ac : categories) {
            // The "my works" collection is skipped so that only real template categories match.
            if (ac.isMyWorks) continue;
            if (ac.id.equals(id)) {
                return ac;
            }
        }
        return null;
    }

    public void addCategory(ArtCollection category) {
        // Categories are deduplicated by name, so the first collection loaded under a name wins.
        // Nothing happens if the list has not been created yet.
        if (categories != null) {
            for (ArtCollection ac : categories) {
                if (category.name.equals(ac.name)) {
                    return;
                }
            }
            categories.add(category);
        }
    }

    public synchronized void addWork(TemplateItem ti) {
        dirty = true;

        ArtCollection myWorks = getOrCreateMyWorks();
        // The work goes into "my works" and, if its category is known, the matching template in
        // that category is updated as well.
        myWorks.insertItem(ti);
        ArtCollection src = findCategoryById(ti.category);
        if (src != null) {
            src.updateItem(ti);
        }

    }

    public void deleteWork(TemplateItem ti) {
        // Only items bound to a saved work can be deleted.
        if (TextUtils.isEmpty(ti.workId)) return;
        dirty = true;
        // Удаление картинок
        File f = new File(ti.getFilePath());
        if (f.exists()) {
            f.delete();
        }
        // Both the work's image and its JSON file are removed before the item leaves the
        // collections.
        f = new File(SavedWork.jsonPathOf(ti));
        if (f.exists()) {
            f.delete();
        }
        // Удаление из коллекции
        ArtCollection myWorks = getOrCreateMyWorks();
        // Удаление из списка моих раскрасок
        myWorks.removeItem(ti);

        // Из активной коллекции
        ArtCollection src = findCategoryById(ti.category);
        if (src == null) return;
        // Сбрасываем привязку элемента к работе
        ti.workId = null;
        ti.workImagePath = null;
        src.updateItem(ti);
        src.updateItem(myWorks.findItem(ti.category, ti.name));
    }

    public ArtCollection findCategoryContaining(String name) {
        for (ArtCollection ac : categories) {
            if (ac.isMyWorks) continue;
            // Returns the first category, in list order, that has an item with exactly this name.
            for (TemplateItem ti : ac.items) {
                if (ti.name.equals(name)) return ac;
            }
        }
        return null;
    }

    public void loadTemplateCategory(String categoryName) {
        try {
            // Проверить все категории
            for (ArtCollection ac : categories) {
                // A name that is already loaded makes the call do nothing, so calling it twice
                // cannot add the same category twice.
                if (categoryName.equals(ac.name)) return;
            }
            File f = new File(SavedWork.baseDir + File.separator + "templates" + File.separator + categoryName);
            // The folder is created if missing, so a new category starts out empty.
            f.mkdirs();
            if (!f.isDirectory()) return;
            ArtCollection ac = new ArtCollection();
            String name = f.getName();
            ac.name = name;
            ac.title = categoryNames.get(name);
            ac.id = name;
            ac.external = true;
            if (f.isDirectory()) {
                File[] files = f.listFiles();
                if (files == null) return;
                for (File item : files) {
                    name = item.getName();
                    // PNG files are templates, except default.png, which serves as the category
                    // cover.
                    if (name.endsWith(".png") && !name.equals("default.png")) {
                        TemplateItem ti = new TemplateItem();
                        ti.category = ac.id;
                        ti.name = name.substring(0, name.length() - ".png".length());
                        ti.fileName = name;
                        ti.templatePath = item.getAbsolutePath();
                        ac.addItem(ti);
                    } else if (name.endsWith(".png") && name.equals("default.png")) {
                        ac.coverPath = item.getAbsolutePath();
                    }
                }
                addCategory(ac);
                // Set after a folder has been scanned even if it held no templates.
                templatesLoaded = true;
            }
        } catch (Exception ex) {
            // Тогда ничего не загрузят, извинте :)
        }
    }

    public void loadLibraryCategories() {
        // Replaces the whole list, dropping any categories added before.
        categories = new LinkedList<ArtCollection>();
        // Заполняем категории в порядке массива CATEGORIES
        try {
            for (String categoryName : CATEGORIES) {
                ArtCollection ac = new ArtCollection();
                ac.name = categoryName;
                ac.title = categoryNames.get(categoryName);
                ac.type = 1;
                ac.id = categoryName;
                // A missing asset folder surfaces as an IOException, which is rethrown unchecked
                // and ends the loading thread.
                String[] items = appContext.getAssets().list("library/" + categoryName);

                for (String item : items) {
                    if (!item.endsWith(".jpg")) continue;
                    TemplateItem ti = new TemplateItem();
                    ti.category = ac.id;
                    // The item name is the file name without ".jpg", e.g. "rose.jpg" becomes
                    // "rose".
                    ti.name = item.substring(0, item.length() - ".jpg".length());
                    ti.fileName = item;
                    ac.addItem(ti);
                }

                categories.add(ac);

            }

        } catch (IOException e) {
            throw new RuntimeException(e);
        }

    }

    public LibraryItem resolveItem(String libKey) {
        for (ArtCollection ac : categories) {
            if (ac.isMyWorks) continue;
            for (TemplateItem item : ac.items) {
                // Matches on a suffix of the key, so for key "v3abc_rose" the first template named
                // "rose", taken in category order, wins. A shorter name such as "rose" can also
                // match the key "v3abc_primrose".
                if (libKey.endsWith(item.name)) {
                    LibraryItem result = new LibraryItem(libKey);
                    // External templates resolve to absolute paths under the templates folder;
                    // bundled ones resolve to asset paths such as "library/birds/rose.jpg".
                    if (ac.external) {
                        result.jpgPath = SavedWork.baseDir + File.separator + "templates" + File.separator + ac.id + File.separator + item.name + ".jpg";
                        result.pngPath = SavedWork.baseDir + File.separator + "templates" + File.separator + ac.id + File.separator + item.name + ".png";
                    } else {
                        result.jpgPath = "library/" + ac.id + "/" + item.name + ".jpg";
                        result.pngPath = "library/" + ac.id + "/" + item.name + ".png";
                    }
                    return result;
                }
            }

        }
        return null;
    }

    public void copyWorkFromItem(LibraryItem item) {
        String key = item.getKey();
        for (ArtCollection ac : categories) {
            if (ac.isMyWorks) continue;
            for (TemplateItem ti : ac.items) {
                if (key.endsWith(ti.name)) {
                    // Найден
                    TemplateItem newItem = new TemplateItem();
                    // The work id is the part of the key before the first "_", e.g. "v3abc_rose"
                    // gives "v3abc". A key without "_" throws here.
                    String workId = key.substring(0, key.indexOf("_"));
                    newItem.fileName = ti.fileName;
                    newItem.name = ti.name;
                    newItem.category = ti.category;
                    newItem.workId = workId;
                    newItem.templatePath = ti.templatePath;
                    newItem.workImagePath = SavedWork.baseDir + "/" + workId + "_" + newItem.name + ".jpg";
                    addWork(newItem);
                    // The cached image for this display URL is dropped so the freshly saved work
                    // is shown instead of a stale copy.
                    Picasso.with(ColoringApplication.getInstance()).invalidate(newItem.getDisplayUrl());

                }
            }
        }
    }

    public synchronized void restoreRecentWorks() {
        File dir = new File(SavedWork.baseDir);
        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                // Only ".jpg" files whose names begin with "v3" count as saved works.
                return filename.endsWith(".jpg") && filename.startsWith("v3");
            }
        };
        File[] items = dir.listFiles(filter);
        if (items == null || items.length == 0) return;
        // Arrays.asList is backed by the array, so the sort reorders the files newest first by
        // modification time.
        List<File> files = Arrays.asList(items);
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                if (f1.lastModified() > f2.lastModified()) return -1;
                else if (f1.lastModified() < f2.lastModified()) return 1;
                else return 0;
            }
        });
        String[] pngNames = dir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.endsWith(".png") && filename.startsWith("v3");
            }
        });
        // If there are no matching PNG files at all, no work is restored.
        if (pngNames == null || pngNames.length == 0) return;
        List<String> pngs = Arrays.asList(pngNames);

        if (items != null) {
            // Walking backwards adds the oldest work first and the newest last.
            for (int i = files.size() - 1; i >= 0; i--) {
                String jpgName = files.get(i).getName();
                // For "v3abc_rose.jpg", workId is "v3abc" and the item name is "rose", taken from
                // the text after the first "_" with ".jpg" removed.
                String workId = jpgName.substring(0, jpgName.indexOf("_"));
                String libraryItemName = jpgName.substring(jpgName.indexOf("_") + 1);
                libraryItemName = libraryItemName.substring(0, libraryItemName.length() - ".jpg".length());
                ArtCollection source = findCategoryContaining(libraryItemName);
                // A work is restored only when its PNG partner, "v3abc_rose.png" in the example
                // above, exists and some category holds a template of that name.
                boolean png = pngs.contains(workId + "_" + libraryItemName + ".png");
                if (png && source != null) {
                    TemplateItem newItem = new TemplateItem();
                    newItem.category = source.id;
                    newItem.workId = workId;
                    newItem.fileName = libraryItemName+".jpg";
                    newItem.name = libraryItemName;
                    newItem.workImagePath = SavedWork.baseDir + "/" + workId + "_" + newItem.name + ".jpg";
                    addWork(newItem);
                }
            }
        }

    }

    public void loadTemplates() {
        // The read lock is held for the whole scan and released in the finally block even when
        // loading fails.
        lock.readLock().lock();
        try {
            File f = new File(SavedWork.baseDir + File.separator + "templates");
            f.mkdirs();
            if (!f.isDirectory()) return;
            // This local array shadows the categories field; it holds the folders under
            // "templates".
            File[] categories = f.listFiles();
            if (categories != null) {
                for (File item : categories) {
                    if (item.isDirectory()) {
                        ArtCollection ac = new ArtCollection();
                        String name = item.getName();
                        ac.name = name;
                        // The title is the folder name with its first letter capitalized, e.g.
                        // "birds" becomes "Birds".
                        ac.title = name.substring(0, 1).toUpperCase() + name.substring(1);
                        ac.id = name;
                        ac.external = true;
                        if (item.isDirectory()) {
                            File[] files = item.listFiles();
                            if (files != null) {
                                for (File fileItem : files) {
                                    name = fileItem.getName();
                                    // Here JPG files are the templates, and default.png sets the
                                    // category cover.
                                    if (name.endsWith(".jpg")) {
                                        TemplateItem ti = new TemplateItem();
                                        ti.category = ac.id;
                                        ti.name = name.substring(0, name.length() - ".jpg".length());
                                        ti.fileName = name;
                                        ti.templatePath = fileItem.getAbsolutePath();
                                        ac.addItem(ti);
                                    } else if (name.equals("default.png")) {
                                        ac.coverPath = fileItem.getAbsolutePath();
                                    }
                                }
                                // Because the bundled categories load first, a folder with the
                                // same name as one of them is dropped by the name check in
                                // addCategory.
                                addCategory(ac);
                            }

                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Тогда ничего не загрузят, извинте :)
        } finally {
            lock.readLock().unlock();
        }
    }
}
