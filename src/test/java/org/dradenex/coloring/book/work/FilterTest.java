/*
 * Checks FilterItem's three compositions on a 20x4 work and line bitmap: with black or white lines
 * a line pixel becomes that colour, with no lines it takes a neighbouring fill, and away from the
 * lines all three keep the work's colours.
 */
package org.dradenex.coloring.book.work;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilterTest {
    /**
     * Opaque ARGB colours; a pixel value of 0 (transparent) marks where the line bitmap has no
     * line.
     */
    private static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF, BLACK = 0xFF000000, WHITE = 0xFFFFFFFF;

    @Test
    public void compositionsDrawTheLinesAsTheirStyleSays() {
        // The work: red left of x = 10, blue from there on. The lines: columns 0 and 10..11.
        Bitmap src = Bitmap.createBitmap(20, 4, Bitmap.Config.ARGB_8888);
        Bitmap tpl = Bitmap.createBitmap(20, 4, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 20; x++) {
                src.setPixel(x, y, x < 10 ? RED : BLUE);
                tpl.setPixel(x, y, x == 0 || x == 10 || x == 11 ? BLACK : 0);
            }
        }
        Bitmap black = FilterItem.drawOver(RuntimeEnvironment.getApplication(), src, tpl);
        Bitmap white = FilterItem.maskWithBackground(RuntimeEnvironment.getApplication(), src, tpl);
        Bitmap none = FilterItem.applyTexture(RuntimeEnvironment.getApplication(), src, tpl);

        assertEquals(BLACK, black.getPixel(10, 2));
        assertEquals(WHITE, white.getPixel(10, 2));
        // No lines: a line takes the fill before it in its row, a row's first line the fill after it.
        assertEquals(RED, none.getPixel(10, 2));
        assertEquals(RED, none.getPixel(11, 2));
        assertEquals(RED, none.getPixel(0, 2));
        // Columns 5 and 15 are away from every line, so each composition must keep the work's red
        // and blue there.
        for (Bitmap composed : new Bitmap[]{black, white, none}) {
            assertEquals(RED, composed.getPixel(5, 1));
            assertEquals(BLUE, composed.getPixel(15, 1));
        }
    }
}
