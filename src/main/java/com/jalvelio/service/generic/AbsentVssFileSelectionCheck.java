/*
 * Implements the VSS selection model check as a no-op: check accepts any selection model and tree
 * without reporting anything to the issue handler.
 */
package com.jalvelio.service.generic;

import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.vss.VssSelectionModelCheck;
import com.jalvelio.vss.model.VssTreeModel;

/**
 * Performs no checks
 */
public class AbsentVssFileSelectionCheck implements VssSelectionModelCheck {

  @Override
  public void check(SelectionModel fileSelectionModel, VssTreeModel vssTreeModel,
      IssueHandler issueHandler) {
  }
}
