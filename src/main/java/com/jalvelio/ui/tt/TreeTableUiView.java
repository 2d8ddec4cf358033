package com.jalvelio.ui.tt;

/**
 * A view of the tree-table that a controller can block while a request runs.
 */
public interface TreeTableUiView {

    /**
     * Marks the view busy (input blocked, busy indicator shown) or usable again.
     *
     * @param busy {@code true} while a request is running
     */
    void setBusy(boolean busy);
}
