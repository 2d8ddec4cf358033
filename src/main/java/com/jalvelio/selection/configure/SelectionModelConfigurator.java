/*
 * Applies setup to a layered selection model through its editor, reporting problems to the issue
 * handler; NONE does nothing.
 */
package com.jalvelio.selection.configure;

import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.selection.LayeredSelectionModelEditor;

public interface SelectionModelConfigurator {
    public static final SelectionModelConfigurator NONE = (editor, issueHandler) -> {};
    public void configure(LayeredSelectionModelEditor editor, IssueHandler issues);
}
