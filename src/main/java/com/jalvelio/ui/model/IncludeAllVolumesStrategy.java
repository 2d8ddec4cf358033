/*
 * Applies an include-all choice to a selection editor, covering either the whole root or only
 * selected volumes. The supplier decides between including and clearing on each call. When
 * including, the USB-drives setting, read from the connected settings store, picks between
 * including the root and looping over the local volumes model.
 */
package com.jalvelio.ui.model;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.selection.StandardSelectionEditor;
import com.jalvelio.ui.files.FilesUiFilesLoaderService;
import com.jalvelio.ui.files.LocalVolumesModel;
import com.jalvelio.ui.settings.ConnectedUiSettings;
import com.jalvelio.ui.settings.UiFullSystemBackupIncludesUsbDrivesSetting;

import java.util.function.Supplier;

public class IncludeAllVolumesStrategy implements IncludeAllStrategy {
    private final LocalVolumesModel localVolumesModel;
    private final UiFullSystemBackupIncludesUsbDrivesSetting uiFullSystemBackupIncludesUsbDrivesSetting;
    private final ConnectedUiSettings settingStore;
    private final Supplier<Boolean> includeAllSupplier;
    private final TreePath root;
    /**
     * Compared case-insensitively, and also used as the bus type for volumes that report none.
     */
    private static final String busTypeOther = "other";

    public IncludeAllVolumesStrategy(UiFullSystemBackupIncludesUsbDrivesSetting uiFullSystemBackupIncludesUsbDrivesSetting, ConnectedUiSettings settingStore, LocalVolumesModel localVolumesModel, TreePath root, Supplier<Boolean> includeAllSupplier) {
        this.localVolumesModel = localVolumesModel;
        this.uiFullSystemBackupIncludesUsbDrivesSetting = uiFullSystemBackupIncludesUsbDrivesSetting;
        this.settingStore = settingStore;
        this.root = root;
        this.includeAllSupplier = includeAllSupplier;
    }

    @Override
    public void apply(StandardSelectionEditor selectionEditor) {
        if (includeAllSupplier.get()) {
            // When the setting is true, including the root covers every volume at once, so no
            // per-volume check is made.
            if (uiFullSystemBackupIncludesUsbDrivesSetting.getValue(settingStore)) {
                selectionEditor.includeNode(root);

            } else {
                for (FilesUiFilesLoaderService.VolumeModel.Entry volume : localVolumesModel.getVolumes()) {
                    // A volume with no bus type counts as other and is included. A volume
                    // reporting OTHER is also included, while one reporting any other type is
                    // skipped.
                    if (volume.getStorageBusType().orElse(busTypeOther).equalsIgnoreCase(busTypeOther)) {
                        // Each path is the volume's node path appended to root, so volumes are
                        // selected one by one rather than through the root itself.
                        selectionEditor.includeNode(root.append(volume.getNode().getPath()));
                    }
                }
            }

        } else {
            selectionEditor.clearLocal();
        }
    }
}
