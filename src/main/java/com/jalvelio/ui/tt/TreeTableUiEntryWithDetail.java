package com.jalvelio.ui.tt;

/**
 * Extension interface for entries that want to display a custom detail view when selected.
 * <p>
 * The {@link #getDetail()} value selects the matching {@link TreeTableUiDetailView}.
 */
public interface TreeTableUiEntryWithDetail {

    /**
     * Returns the detail view key to display when this entry is selected.
     *
     * @return the detail key
     */
    TreeTableUiDetailKey getDetail();

    /**
     * Updates the detail view key.
     * <p>
     * Mutable entries may override this method; immutable entries can leave it no-op.
     *
     * @param detail the new detail key
     */
    default void setDetail(TreeTableUiDetailKey detail) {
    }
}
