/*
 * A Spring component that creates the local backup mode view from a transfer model. It builds the
 * computer tree through the service, then gives it to the panel and to the local computer
 * controller before returning the panel. Each call reuses the same injected panel instance.
 */
package com.jalvelio.ui.files;

import com.jalvelio.dto.local.LocalTransferModel;
import com.jalvelio.ui.AbstractModeView;
import com.jalvelio.ui.backup.BackupModeUI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class FilesUiLocalBackupSourceFactory implements BackupModeUI.LocalViewFactory {
    private final FilesUiLocalBackupPanel view;
    private final FilesUiLocalBackupService service;
    private final FilesUiBackupLocalComputerController filesUiBackupLocalComputerController;

    @Autowired
    FilesUiLocalBackupSourceFactory(final FilesUiLocalBackupPanel view, final FilesUiLocalBackupService service,
                                    final FilesUiBackupLocalComputerController filesUiBackupLocalComputerController) {
        this.view = view;
        this.service = service;
        this.filesUiBackupLocalComputerController = filesUiBackupLocalComputerController;
    }

    @Override
    public AbstractModeView create(final LocalTransferModel model) {
        // The view and the controller must get the same computer entry, so both are set before the
        // view is returned.
        final FilesUiComputer computerEntry = service.getComputer(model);
        view.setModel(computerEntry);
        filesUiBackupLocalComputerController.setComputerEntry(computerEntry);
        return view;
    }
}
