/*
 * Lets a renderer ask its owner to redraw and supply a Context.
 */
package org.dradenex.coloring.book.export;

import android.content.Context;

public interface CollageHost {
    void invalidate();
    Context getContext();
}
