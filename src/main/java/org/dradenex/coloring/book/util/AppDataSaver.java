package org.dradenex.coloring.book.util;

import android.content.res.AssetManager;

import org.dradenex.coloring.book.ColoringApplication;

/**
 * Loads the library editor's data: bitmaps, and GL textures and programs from the assets.
 */
public class AppDataSaver {
    private static AssetManager assets;

    public static void init() {
        assets = ColoringApplication.getInstance().getAssets();
    }
}
