/*
 * Callbacks for a painting session: start, each painted value, finish and cancel.
 */
package org.dradenex.coloring.book.coloring2;

public interface PaintListener {

    void onStart();

    void onPainted(int value);

    void onFinished();

    void onCancel();
}
