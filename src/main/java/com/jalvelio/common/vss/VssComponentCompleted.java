package com.jalvelio.common.vss;

import com.jalvelio.selection.basic.BasicSelectionModel;
import com.google.common.base.Preconditions;

/**
 * How an explicitly included VSS component ended in a backup: whether it succeeded, and the file
 * selection that was backed up for it.
 */
public final class VssComponentCompleted {
    private final boolean succeeded;
    private final BasicSelectionModel selectionModel;

    public VssComponentCompleted(boolean succeeded, BasicSelectionModel selectionModel) {
        this.succeeded = succeeded;
        // A null selection fails here, at construction, so getSelectionModel never returns null.
        this.selectionModel = Preconditions.checkNotNull(selectionModel);
    }

    public boolean isSucceeded() {
        return succeeded;
    }

    public BasicSelectionModel getSelectionModel() {
        return selectionModel;
    }

    @Override
    public String toString() {
        // The selection model is left out of the string; only the success flag is shown.
        return "VssComponentCompleted{succeeded=" + succeeded + '}';
    }
}
