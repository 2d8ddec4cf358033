/*
 * A Spring component that builds the local backup tree table panel. Its table and its custom view
 * both drive the same local backup controller.
 */
package com.jalvelio.ui.files;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.tt.TreeTableUiPanel;
import com.talrotro.telemetry.TelemetryOperations;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class FilesUiLocalBackupPanel
        extends TreeTableUiPanel<FilesUiView, FilesUiContainer, FilesUiEntry, FilesUiTreeEntry, FilesUiTableEntry>
        implements FilesUiView {
    @Autowired
    FilesUiLocalBackupPanel(StringResource strRes, UiStyles uiStyles, UiImages uiImages,
                            UiPreconditions uiPreconditions, FilesUiTableFactory filesUiTableFactory,
                            FilesUiLocalBackupController controller, TelemetryOperations telemetry) {

        // The table from the factory, the custom view and the panel share the same controller
        // instance, so their actions all go through the local backup service.
        super(strRes, uiStyles, uiImages, uiPreconditions, filesUiTableFactory.create(controller),
                new FilesUiCustomView(strRes, controller, uiImages, telemetry), controller);
    }
}
