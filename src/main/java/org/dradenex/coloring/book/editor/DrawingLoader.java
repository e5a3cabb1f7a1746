/*
 * Packs two 64x64 ARGB textures into one opaque 64x256 PNG and unpacks them again, so that alpha
 * is kept as image data. save writes the burn and index colours with alpha forced to full into the
 * top two 64-row bands, and writes each texture's alpha as a grey image into the bottom two bands.
 * load reverses this by taking each pixel's alpha from the blue channel of the matching lower-band
 * pixel. A decoded image exactly 64 pixels tall is returned unchanged, with no index texture.
 */
package org.dradenex.coloring.book.editor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.os.Build;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;

import org.dradenex.coloring.book.util.DrawingCodec;

public class DrawingLoader implements DrawingCodec {
    public DrawingLoader() {
    }

    @Override public boolean save(OutputStream out, Bitmap burnTexture, Bitmap indexTexture) {
        Log.d("DrawingLoader", "save");
        // Rows 0-63 hold the burn colours, 64-127 the index colours, 128-191 the burn alpha and
        // 192-255 the index alpha; the black fill is the background that the alpha bands are
        // blended onto.
        Bitmap burnZip = Bitmap.createBitmap(64, 256, Bitmap.Config.ARGB_8888);
        burnZip.eraseColor(0xFF000000);
        Canvas canvas = new Canvas(burnZip);

        int [] pixels = new int[64*64];
        burnTexture.getPixels(pixels, 0, 64, 0, 0, 64, 64);
        // Forcing alpha to 0xFF keeps the RGB of translucent pixels exact in the opaque bands,
        // since the real alpha is stored separately below.
        for(int i = 0; i < pixels.length; i++) {
            pixels[i] |= 0xFF000000;
        }
        burnZip.setPixels(pixels, 0, 64, 0, 0, 64, 64);
        indexTexture.getPixels(pixels, 0, 64, 0, 0, 64, 64);
        for(int i = 0; i < pixels.length; i++) {
            pixels[i] |= 0xFF000000;
        }
        burnZip.setPixels(pixels, 0, 64, 0, 64, 64, 64);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // On these platform levels Canvas refuses to draw bitmaps that are not premultiplied,
            // so the flag is turned on only for the drawing and set back to false afterwards,
            // which matches how load creates the textures.
            burnTexture.setPremultiplied(true);
            indexTexture.setPremultiplied(true);
        }

        // Alpha channels of both textures go into the lower half as white-on-black images
        Paint paint = new Paint();
        // Multiplying every channel by 0 and adding 0xFFFFFF turns each pixel white but keeps its
        // alpha, so over black a pixel with alpha 0x80 lands as grey 0xFF808080.
        paint.setColorFilter(new LightingColorFilter(0, 0xFFFFFF));
        canvas.drawBitmap(burnTexture, 0, 128, paint);
        canvas.drawBitmap(indexTexture, 0, 192, paint);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            burnTexture.setPremultiplied(false);
            indexTexture.setPremultiplied(false);
        }

        // PNG is lossless, so the quality argument 0 is ignored; the packed bitmap is recycled
        // whether or not compress succeeds, and its result is returned.
        boolean ret = burnZip.compress(Bitmap.CompressFormat.PNG, 0, out);
        burnZip.recycle();
        Log.d("DrawingLoader", "save done");
        return ret;
    }

    @Override public Bitmap[] load(InputStream in) {
        Log.d("DrawingLoader", "load");
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // A mutable result lets the 64-tall path hand back the decoded bitmap itself as an
        // editable texture.
        opts.inMutable = true;
        Bitmap compressedBitmap = BitmapFactory.decodeStream(in, null, opts);
        Bitmap burnTexture = null;
        Bitmap indexTexture = null;
        if(compressedBitmap == null) {
            Log.d("DrawingLoader", "load null");
            return null;
        }
        // Any other height is read as the 64x256 layout written by save; the reads below use rows
        // up to 255.
        if (compressedBitmap.getHeight() != 64) {
            burnTexture = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
            indexTexture = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Unpremultiplied storage keeps the restored RGB exact, because setPixels on a
                // premultiplied bitmap would scale each colour by its alpha.
                burnTexture.setPremultiplied(false);
                indexTexture.setPremultiplied(false);
            }

            int [] pixels = new int[compressedBitmap.getWidth()*compressedBitmap.getHeight()];
            compressedBitmap.getPixels(pixels, 0, compressedBitmap.getWidth(), 0, 0, compressedBitmap.getWidth(), compressedBitmap.getHeight());
            // Restore the alpha channel from the lower half of the packed image
            for(int i = 0, j = 0; i < 64*64*2; i++, j++) {
                // Index j runs over the top 128 rows, and j + 8192 is the pixel 128 rows lower;
                // for example, colour 0xFF336699 paired with alpha-band pixel 0xFF808080 becomes
                // 0x80336699, with the blue byte used as alpha.
                pixels[j] = (pixels[j]&0x00FFFFFF);
                pixels[j] = ((pixels[i + 64*64*2]&0xFF) << 24)|pixels[j];
            }
            burnTexture.setPixels(pixels, 0, 64, 0, 0, 64, 64);
            // Offset 4096 (64*64) starts the second colour band, so the index texture receives
            // rows 64-127 with their restored alpha.
            indexTexture.setPixels(pixels, 64*64, 64, 0, 0, 64, 64);

            compressedBitmap.recycle();
            // The packed image is recycled and replaced, so the returned array holds burn first
            // and index second.
            compressedBitmap = burnTexture;
        }
        Log.d("DrawingLoader", "load done");
        return new Bitmap[]{
                compressedBitmap,
                indexTexture
        };
    }
}
