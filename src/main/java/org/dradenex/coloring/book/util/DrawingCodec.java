package org.dradenex.coloring.book.util;

import android.graphics.Bitmap;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stores a drawing's two 64x64 colour-cell bitmaps in a stream and reads them back.
 */
public interface DrawingCodec {
    /** Identity view matrix, for passes that draw the page unmoved. */
    float[] IDENTITY_MATRIX = {
            1, 0, 0, 0,
            0, 1, 0, 0,
            0, 0, 1, 0,
            0, 0, 0, 1,
    };

    boolean save(OutputStream out, Bitmap burnTexture, Bitmap indexTexture);

    Bitmap[] load(InputStream in);
}
