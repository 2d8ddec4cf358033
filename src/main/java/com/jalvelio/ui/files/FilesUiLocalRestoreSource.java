/*
 * A Spring component that pairs the local restore controller with a panel built for it by the
 * panel factory.
 */
package com.jalvelio.ui.files;

import com.jalvelio.ui.restore.LocalRestoreSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class FilesUiLocalRestoreSource extends FilesUiRestoreSource implements LocalRestoreSource {
    @Autowired
    FilesUiLocalRestoreSource(final FilesUiLocalRestoreController controller,
                              final FilesUiPanelFactory panelFactory) {

        super(controller, panelFactory.create(controller));
    }
}
