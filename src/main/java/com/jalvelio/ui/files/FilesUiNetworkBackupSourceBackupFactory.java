/*
 * Creates the network backup mode view by loading a network container from the given transfer
 * model through the backup service and setting it as the panel's model.
 */
package com.jalvelio.ui.files;

import com.jalvelio.dto.networks.NetworkTransferModel;
import com.jalvelio.ui.AbstractModeView;
import com.jalvelio.ui.backup.BackupModeUI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class FilesUiNetworkBackupSourceBackupFactory implements BackupModeUI.NetworkViewFactory {
    private final FilesUiNetworkBackupPanel view;
    private final FilesUiNetworkBackupService service;

    @Autowired
    FilesUiNetworkBackupSourceBackupFactory(FilesUiNetworkBackupPanel view, 
                                            FilesUiNetworkBackupService service) {
        this.view = view;
        this.service = service;
    }

    @Override
    public AbstractModeView create(NetworkTransferModel m) {
        // The panel is one injected instance, so every call replaces that same view's model and
        // returns it rather than a new view.
        this.view.setModel(this.service.getNetwork(m));
        return this.view;
    }
}
