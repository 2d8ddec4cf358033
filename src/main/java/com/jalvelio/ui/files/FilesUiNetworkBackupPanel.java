/*
 * Shows the network-volume backup selection as a tree-table panel. The constructor builds the
 * table from the network backup controller and hands it to the shared tree-table panel base class.
 * It also passes a custom view, the same controller, and the add and edit network volume detail
 * views.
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
class FilesUiNetworkBackupPanel
      extends TreeTableUiPanel<FilesUiView, FilesUiContainer, FilesUiEntry, FilesUiTreeEntry, FilesUiTableEntry>
      implements FilesUiView
{
   @Autowired
   FilesUiNetworkBackupPanel(StringResource strRes, 
                             UiStyles uiStyles,
                             UiImages uiImages,
                             UiPreconditions uiPreconditions,
                             FilesUiTableFactory filesUiTableFactory, 
                             FilesUiNetworkBackupController networkBackupController,
                             FilesUiAddNetworkVolumeDetailView addNetworkVolumeDetailView,
                             FilesUiEditNetworkVolumeDetailView editNetworkVolumeDetailView,
                             TelemetryOperations telemetry) {
      // The one controller instance drives the factory-built table, the custom view and the base
      // panel, so all three act on the same selection; telemetry is only passed through to the
      // custom view.
      super(strRes, uiStyles, uiImages, uiPreconditions, filesUiTableFactory.create(networkBackupController),
            new FilesUiCustomView(strRes, networkBackupController, uiImages, telemetry), networkBackupController,
            addNetworkVolumeDetailView, editNetworkVolumeDetailView);
   }
}
