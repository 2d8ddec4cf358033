/*
 * Builds the restore-side model for network volumes. Each call to createModel creates a new
 * network container whose files are requested over REST from the "networks" endpoint for the given
 * backup.
 */
package com.jalvelio.ui.files;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.dto.tasks.BackupInfo;
import com.jalvelio.dto.web.BackupInfoExtended;
import com.jalvelio.ui.RestService;
import com.jalvelio.ui.filters.FiltersUiModel;
import com.jalvelio.ui.model.IncludeAllStrategy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class FilesUiNetworkRestoreService extends AbstractFilesUiRestoreService {

    private final FilesUiImages images;
    private final FiltersUiModel filtersUiModel;
    private final RestService restService;
    private final TreePathFactory treePathFactory;

    @Autowired
    FilesUiNetworkRestoreService(FilesUiImages images,
                                 FiltersUiModel filtersUiModel,
                                 RestService restService,
                                 TreePathFactory treePathFactory) {
        super(images);

        this.images = images;
        this.filtersUiModel = filtersUiModel;
        this.restService = restService;
        this.treePathFactory = treePathFactory;
    }

    @Override
    public FilesUiContainer createModel(BackupInfo backupInfo, BackupInfoExtended extended) {
        // The empty path serves both as the container's root and as the state model's root.
        TreePath rootPath = treePathFactory.create(new String[0]);

        // A new state model per call keeps selections made while restoring one backup separate
        // from every other backup and from the backup service's own state model.
        FilesUiSelectionStateModel stateModel  = new FilesUiSelectionStateModel(filtersUiModel, rootPath, IncludeAllStrategy.clearOnlyStrategy);
        return new FilesUiNetwork(rootPath, stateModel, images,
                                  new FilesUiRestoreFilesRequesterOverRest(restService, "networks", backupInfo));
    }
}
