package com.jalvelio.ui.tt;

/**
 * How an action of the tree-table (add, edit, remove) is presented for the selected entry.
 */
public enum UiShowMode {

    /** The action is not shown at all. */
    HIDDEN,
    /** The action is shown but cannot be used. */
    DISABLED,
    /** The action is shown and can be used. */
    ENABLED;

    /**
     * DISABLED is still visible; only HIDDEN hides the action.
     */
    public boolean isVisible() {
        return this != HIDDEN;
    }

    /**
     * Only ENABLED can be used.
     */
    public boolean isEnabled() {
        return this == ENABLED;
    }
}
