package com.jalvelio.common;

import com.jalvelio.common.feature.FeatureType;
import com.jalvelio.common.file.FeatureFileSelections;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;

/**
 * Adds a feature's rules to a selection model editor and reports the selections it made.
 */
@FunctionalInterface
public interface SelectionModelCustomizer {

    /**
     * The feature's rules are added to the given editor; the result names the feature type and
     * that editor.
     */
    FeatureFileSelections apply(BasicLayeredSelectionModelEditor editor);

    /**
     * A customizer that adds no rules: the editor comes back untouched as an internal selection.
     */
    static SelectionModelCustomizer empty() {
        return editor -> new FeatureFileSelections(FeatureType.INTERNAL_FEATURE, editor);
    }
}
