/*
 * A Spring component that builds the file tree model used to browse a local backup for restore.
 * Each createModel call makes a new root path, a new layered selection editor and a new state
 * model with the clear-only include strategy. It then returns a FilesUiComputer whose requester
 * fetches children over REST from the "local" endpoint for the given backup. Models from separate
 * calls share no selection state; only the images, filters model, REST service and path factory
 * are shared.
 */
package com.jalvelio.ui.files;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.dto.tasks.BackupInfo;
import com.jalvelio.dto.web.BackupInfoExtended;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.ui.RestService;
import com.jalvelio.ui.filters.FiltersUiModel;
import com.jalvelio.ui.model.IncludeAllStrategy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class FilesUiLocalRestoreService extends AbstractFilesUiRestoreService {
    private final FilesUiImages images;
    private final FiltersUiModel filtersUiModel;
    private final RestService restService;
    private final TreePathFactory treePathFactory;

    @Autowired
    FilesUiLocalRestoreService(final FilesUiImages images,
                               final FiltersUiModel filtersUiModel,
                               final RestService restService,
                               final TreePathFactory treePathFactory) {
        super(images);
        this.images = images;
        this.filtersUiModel = filtersUiModel;
        this.restService = restService;
        this.treePathFactory = treePathFactory;
    }

    @Override
    public FilesUiContainer createModel(final BackupInfo backupInfo, final BackupInfoExtended backupInfoExtended) {
        // The same root path is used for both the state model and the computer, so their rules and
        // entries line up.
        final TreePath path = treePathFactory.create();
        final BasicLayeredSelectionModelEditor editor = new BasicLayeredSelectionModelEditor();

        // With the clear-only strategy, nothing is selected by default when a backup is opened.
        final FilesUiSelectionStateModel stateModel = new FilesUiSelectionStateModel(filtersUiModel, path,
                IncludeAllStrategy.clearOnlyStrategy);

        // The editor is set before the model is used, so selection edits go into this fresh
        // editor.
        stateModel.setEditor(editor);

        // backupInfo ties every child request made through this tree to the chosen backup;
        // backupInfoExtended is not used.
        return new FilesUiComputer(path, stateModel, images, new FilesUiRestoreFilesRequesterOverRest(restService,
                "local", backupInfo));
    }
}
