package org.dradenex.coloring.book.util;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.dradenex.coloring.book.ColoringApplication;

/**
 * Loads the library editor's data: bitmaps, and GL textures and programs from the assets.
 */
public class AppDataSaver {
    private static final String TAG = "AppDataSaver";
    private static AssetManager assets;

    public static void init() {
        assets = ColoringApplication.getInstance().getAssets();
    }

    /**
     * An absolute path is read from a file, any other from the assets. Null when it can't be read.
     */
    public static Bitmap loadBitmap(String path) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        opts.inScaled = false;
        if (path.startsWith("/")) {
            return BitmapFactory.decodeFile(path, opts);
        }
        try {
            InputStream in = assets.open(path);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, opts);
            in.close();
            return bitmap;
        } catch (IOException e) {
            Log.d(TAG, "no bitmap " + path, e);
            return null;
        }
    }

    /**
     * Texture of the bitmap, sampled nearest so that index and colour cells never blend.
     */
    public static int createTexture(Bitmap bitmap) {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        return ids[0];
    }

    /**
     * Texture of an asset image; 0 when it can't be read.
     */
    public static int loadTexture(String assetPath) {
        Bitmap bitmap = loadBitmap(assetPath);
        if (bitmap == null) {
            return 0;
        }
        int texture = createTexture(bitmap);
        bitmap.recycle();
        return texture;
    }

    /**
     * The page's line art as a smoothly sampled texture; -1 when it can't be read, so it is not tried again.
     */
    public static int loadOutlineTexture(String path) {
        int texture = loadTexture(path);
        if (texture == 0) {
            return -1;
        }
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        return texture;
    }

    /**
     * Program of two asset shaders, the quad's corners bound to attribute 0 ("position").
     */
    public static int createProgram(String vertexAsset, String fragmentAsset) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, vertexAsset));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentAsset));
        GLES20.glBindAttribLocation(program, 0, "position");
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            Log.d(TAG, "link " + vertexAsset + " " + fragmentAsset + ": " + GLES20.glGetProgramInfoLog(program));
        }
        return program;
    }

    private static int loadShader(int type, String assetPath) {
        int shader = GLES20.glCreateShader(type);
        try {
            GLES20.glShaderSource(shader, DisplayUtils.readString(assets.open(assetPath)));
        } catch (IOException e) {
            Log.d(TAG, "no shader " + assetPath, e);
        }
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            Log.d(TAG, "compile " + assetPath + ": " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }
}
