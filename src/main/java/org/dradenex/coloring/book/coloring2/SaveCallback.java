package org.dradenex.coloring.book.coloring2;

/**
 * ColoringView.save's answer: onSaved with the export, onFailed, or onCancelled while another save runs.
 */
public interface SaveCallback {
    void onCancelled();

    void onSaved(ShareResult result);

    void onFailed();
}
