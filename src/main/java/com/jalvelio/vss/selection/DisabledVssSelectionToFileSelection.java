/*
 * Implements the VSS-to-file selection contract without doing anything. Both configure methods
 * leave the given editors and tree model untouched. Both getters return a new, empty, mutable map
 * on every call, so callers see no per-feature component selections and get no shadow-copy file
 * inclusions.
 */
package com.jalvelio.vss.selection;

import com.jalvelio.common.feature.FeatureType;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.selection.LayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.vss.VssWriterComponentId;
import com.jalvelio.vss.model.VssTreeModel;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

public class DisabledVssSelectionToFileSelection implements VssSelectionToFileSelection {
    @Override
    public void configure(LayeredSelectionModelEditor modelEditor,
            LayeredSelectionModelEditor disabledUnchangedOptimizationEditor, VssTreeModel vssTreeModel) {
        // no-op
    }

    @Override
    public void configureWithVssBackupService(LayeredSelectionModelEditor modelEditor,
            LayeredSelectionModelEditor disabledUnchangedOptimizationEditor, VssTreeModel vssTreeModel,
            List<VssServiceFeatureMapping> allVssServices) {
        //no-op
    }

    @Override
    public Map<FeatureType, Map<VssWriterComponentId, BasicSelectionModel>> getPerComponentFileSelectionModels(
            TreePath mountPoint) {
        // The map is new on each call, so entries a caller adds are not seen by later calls.
        return Maps.newHashMap();
    }

    @Override
    public Map<FeatureType, Map<VssWriterComponentId, BasicLayeredSelectionModelEditor>> getExplicitlyIncludedComponentSelectionModelMap() {
        return Maps.newHashMap();
    }
}
