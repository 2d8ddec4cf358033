/*
 * Declares access to a layered selection editor and operations that reset, clear, include or drop
 * rules for entries and containers, and report a container's rule.
 */
package com.jalvelio.ui.tt;

import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.ui.model.TreeUiRule;

public interface TreeTableUiSelectionStateModel {

    BasicLayeredSelectionModelEditor getEditor();
    void setEditor(BasicLayeredSelectionModelEditor editor);
    void reset();
    void clear(TreeTableUiTableEntry node);
    TreeUiRule getContainerSelectionState(TreeTableUiContainer node);
    void include(TreeTableUiContainer node);
    void removeRule(TreeTableUiContainer node);
    void clear(TreeTableUiContainer node);
}
