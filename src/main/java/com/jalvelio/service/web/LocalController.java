package com.jalvelio.service.web;

import com.jalvelio.common.feature.MutableFeatureService;
import com.jalvelio.common.feature.SelectableFeatureService;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.dto.files.FilesRequest;
import com.jalvelio.dto.files.FilesResponse;
import com.jalvelio.dto.local.LocalTransferModel;
import com.jalvelio.service.backupset.BackupSetService;
import com.jalvelio.service.files.model.FilesModelIO;
import com.jalvelio.service.local.LocalFeatureService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The local backup set for the UI's Files tab: its stored selection, the local files of this
 * machine one folder at a time with their selection state, and the edits of the selection (stored
 * by the backup set service in the selection model the backup reads).
 */
@RestController
@RequestMapping("local")
public class LocalController extends SelectableFeatureController {

    private final LocalFeatureService localFeatureService;

    private final BackupSetService backupSetService;

    private final FilesModelIO filesModelIO;

    @Autowired
    public LocalController(LocalFeatureService localFeatureService, BackupSetService backupSetService,
                           FilesModelIO filesModelIO, TreePathFactory treePathFactory) {
        // The tree path factory goes to the base controller.
        super(treePathFactory);
        this.localFeatureService = localFeatureService;
        this.backupSetService = backupSetService;
        this.filesModelIO = filesModelIO;
    }

    @GetMapping
    public LocalTransferModel getTransferModel() {
        // false here gives the same model as the features overview's local container.
        return localFeatureService.getTransferModel(false);
    }

    @PostMapping("files")
    public FilesResponse getFiles(@RequestBody FilesRequest request) {
        // One folder per request: only request.getPath() is built and converted, with its
        // selection state.
        return new FilesResponse(filesModelIO.convert(localFeatureService.buildModel(request.getPath())));
    }

    @Override
    protected SelectableFeatureService getSelectableFeatureService() {
        // Selection edits go to the backup set service's local selectable service, not to
        // LocalFeatureService directly.
        return backupSetService.getLocalSelectableFeatureService();
    }

    @Override
    protected MutableFeatureService getMutableFeatureService() {
        // Mutations, unlike selection edits, go straight to LocalFeatureService.
        return localFeatureService;
    }
}
