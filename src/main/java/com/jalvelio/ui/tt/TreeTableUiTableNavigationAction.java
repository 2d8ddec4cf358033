package com.jalvelio.ui.tt;

/**
 * Opens the given row entry, for example by making a folder row the active tree entry.
 */
interface TreeTableUiTableNavigationAction<TE> {
    /**
     * Receives the row's entry from the model, not a row index.
     */
    void navigateTo(TE entry);
}
