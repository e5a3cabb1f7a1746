package org.dradenex.coloring.book.coloring2;

/**
 * ColoringRenderer.share's answer: on the main thread, or at once while a capture runs (onBusy).
 */
interface ExportCallback {
    void onExported(ShareResult result);

    void onFailed();

    void onBusy();
}
