/*
 * Transforms a layered selection model editor and returns the editor to use afterwards.
 */
package com.jalvelio.scan;

import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;

public interface SelectionModelEditorFunction {
    BasicLayeredSelectionModelEditor apply(final BasicLayeredSelectionModelEditor editor);
}
