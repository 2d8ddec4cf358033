package com.jalvelio.common.file;

import com.jalvelio.common.feature.FeatureType;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.google.common.base.Preconditions;

/**
 * The file selections a feature adds to a backup: the feature they are counted for and the editor
 * holding its selection rules.
 */
public final class FeatureFileSelections {

    private final FeatureType featureType;

    private final BasicLayeredSelectionModelEditor selectionModelEditor;

    public FeatureFileSelections(final FeatureType featureType,
            final BasicLayeredSelectionModelEditor selectionModelEditor) {
        // Both parts are required. A null fails here, not at first use.
        this.featureType = Preconditions.checkNotNull(featureType, "featureType");
        this.selectionModelEditor = Preconditions.checkNotNull(selectionModelEditor, "selectionModelEditor");
    }

    public FeatureType getFeatureType() {
        return featureType;
    }

    /**
     * @return The editor itself, not a copy; changes made through it show in these selections.
     */
    public BasicLayeredSelectionModelEditor getSelectionModelEditor() {
        // Shared with the caller, so edits through it change what this feature adds to the run.
        return selectionModelEditor;
    }

    @Override
    public String toString() {
        // Prints only the feature type, not the editor's rules.
        return "FeatureFileSelections{featureType=" + featureType + '}';
    }

}
