package com.jalvelio.common.file;

import com.jalvelio.common.FileRedirectTracker;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.scan.Volume;
import com.jalvelio.vss.model.VssTreeModel;

/**
 * Adds the files a feature needs to the backup or size selection.
 */
public interface FileSelectionEditorService {

    /**
     * @param volumes The volumes of the run.
     * @param liveModel The VSS writer tree of the run; empty where there is no VSS.
     * @param fileRedirectTracker Where files were moved to for the run.
     * @return The selections of the feature.
     */
    FeatureFileSelections getFeatureFileSelections(Iterable<Volume> volumes, VssTreeModel liveModel,
            FileRedirectTracker fileRedirectTracker);

    /**
     * Registers with the storage system the network volumes that the selections reach, so they can
     * be read during the run. Editors that select only files on local volumes have none, which is
     * what this default stands for.
     *
     * @param storageSystem The storage system of the run.
     */
    default void registerNetworkVolumes(final StorageSystem storageSystem) {
        // Local selections only: no network volume to register.
    }

}
