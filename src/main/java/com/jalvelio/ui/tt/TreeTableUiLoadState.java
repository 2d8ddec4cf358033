package com.jalvelio.ui.tt;

/**
 * Possible load states for a {@link TreeTableUiTreeEntry}.
 */
public enum TreeTableUiLoadState {

    /** No children have been loaded yet (default state). */
    UNLOADED,
    /** A load is in progress. */
    LOADING,
    /** Children have been loaded (or definitively have none). */
    LOADED
}
