/*
 * Restore source for network volumes that pairs the network restore controller with a panel the
 * panel factory builds for that same controller.
 */
package com.jalvelio.ui.files;

import com.jalvelio.ui.restore.NetworkRestoreSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class FilesUiNetworkRestoreSource extends FilesUiRestoreSource implements NetworkRestoreSource {
    @Autowired
    FilesUiNetworkRestoreSource(FilesUiNetworkRestoreController controller,
                                FilesUiPanelFactory panelFactory) {
        super(controller, panelFactory.create(controller));
    }
}
