package com.jalvelio.backup.check;

import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.selection.basic.BasicSelectionModel;

/**
 * Checks a selection model for invalid settings and reports each problem to the given issue
 * handler.
 */
public interface SelectionModelCheck {

    /**
     * Check for invalid selection settings in the {@link BasicSelectionModel}
     * @param selectionModel the model to check for invalid selection settings
     * @param issueHandler the issue handler to receive the found issues
     */
    void check(BasicSelectionModel selectionModel, IssueHandler issueHandler);
}
