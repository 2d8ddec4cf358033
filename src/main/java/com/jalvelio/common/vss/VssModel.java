package com.jalvelio.common.vss;

import com.jalvelio.selection.basic.BasicSelectionModel;

/**
 * The model of a VSS backed feature (SQL Server, Exchange, Hyper-V, system state): its entities and
 * the user's selection of them.
 */
public interface VssModel {

    /**
     * @return whether nothing of the feature is selected.
     */
    boolean isSelectionEmpty();

    /**
     * @return the user's selection, never null.
     */
    BasicSelectionModel getSelectionModel();
}
