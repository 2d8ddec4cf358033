package com.jalvelio.vss.selection;

import com.jalvelio.common.feature.FeatureType;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.selection.LayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.vss.VssWriterComponentId;
import com.jalvelio.vss.model.VssTreeModel;

import java.util.List;
import java.util.Map;

/**
 * VSS selections are translated into file based selections.
 *
 * This interface enables access to the generated file based selection.
 */
public interface VssSelectionToFileSelection {

    /**
     * Writes the translated file selection into the given editors; the result can then be read
     * through the two map getters.
     */
    void configure(LayeredSelectionModelEditor modelEditor,
            LayeredSelectionModelEditor disabledUnchangedOptimizationEditor,
            VssTreeModel vssTreeModel
    );

    /*
     * Like configure, but groups the result per feature of the given VSS services.
     */
    void configureWithVssBackupService(LayeredSelectionModelEditor modelEditor,
            LayeredSelectionModelEditor disabledUnchangedOptimizationEditor,
            VssTreeModel vssTreeModel,
            List<VssServiceFeatureMapping> allVssServices
    );

    /**
     * @param mountPoint mount point the selections are taken relative to
     * @return map from included writers to their corresponding {@link BasicSelectionModel}s
     * containing the selected paths.
     */
    Map<FeatureType, Map<VssWriterComponentId, BasicSelectionModel>> getPerComponentFileSelectionModels(TreePath mountPoint);

    /**
     * Component editors grouped by feature, as left by the last configure call.
     */
    Map<FeatureType, Map<VssWriterComponentId, BasicLayeredSelectionModelEditor>> getExplicitlyIncludedComponentSelectionModelMap();
}
