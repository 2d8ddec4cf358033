package com.jalvelio.ui.tt;

import com.jalvelio.ui.UiText;

import java.awt.Component;

/**
 * A pluggable detail panel that is identified by a key.
 * <p>
 * {@link #setModel} is called whenever the active detail entry changes.
 */
public interface TreeTableUiDetailView {

    /**
     * Returns the key that identifies this view.
     *
     * @return the detail view key
     */
    TreeTableUiDetailKey getKey();

    /**
     * Returns the root UI component for this view.
     *
     * @return the root component
     */
    Component getUI();

    /**
     * Returns the title displayed for this detail view.
     *
     * @return the title
     */
    UiText getTitle();

    /**
     * Binds this view to a new active tree entry.
     *
     * @param model the newly selected tree entry
     */
    void setModel(TreeTableUiTreeEntry model);
}
