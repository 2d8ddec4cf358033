/*
 * Lists the components whose files the backup selection explicitly includes, by filtering the VSS
 * tree model with the selection model held since construction.
 */
package com.jalvelio.vss.selection;

import com.jalvelio.selection.SelectionModel;
import com.jalvelio.vss.VssWriterComponentId;
import com.jalvelio.vss.model.VssTreeModel;

import java.util.Collections;
import java.util.List;

public class EnabledVssExplicitInclusionService implements VssExplicitInclusionService {

    private final SelectionModel vssSelectionModel;

    private final VssTreeModel vssTreeModel;

    public EnabledVssExplicitInclusionService(SelectionModel vssSelectionModel, VssTreeModel vssTreeModel) {
        this.vssSelectionModel = vssSelectionModel;
        this.vssTreeModel = vssTreeModel;
    }

    @Override
    public List<VssWriterComponentId> getExplicitlyIncludedComponents() {
        // An empty selection returns an immutable empty list without filtering the tree at all.
        if (!vssSelectionModel.hasInclusionRoots()) {
            return Collections.emptyList();
        }

        return vssTreeModel.filterOnBackupSelection(vssSelectionModel).getExplicitlyIncludedComponentsForBackup();
    }

}
