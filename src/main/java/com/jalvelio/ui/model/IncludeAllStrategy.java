/*
 * An action applied to a selection editor; clearOnlyStrategy only clears its local selection.
 */
package com.jalvelio.ui.model;

import com.jalvelio.selection.StandardSelectionEditor;

public interface IncludeAllStrategy {
    IncludeAllStrategy clearOnlyStrategy = StandardSelectionEditor::clearLocal;

    void apply(StandardSelectionEditor selectionEditor);
}
