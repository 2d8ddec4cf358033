/*
 * Declares a check of a selection model against a VSS tree model; it returns nothing, so any
 * outcome must surface through the handler.
 */
package com.jalvelio.vss;

import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.vss.model.VssTreeModel;

public interface VssSelectionModelCheck {
    void check(SelectionModel selectionModel,
               VssTreeModel vssTreeModel,
               IssueHandler handler);
}
