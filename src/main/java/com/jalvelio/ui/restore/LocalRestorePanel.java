/*
 * Restore mode panel for backups that have a local section, with display and selection delegated
 * to the injected LocalRestoreSource. loadBackup ignores backups without a local section;
 * otherwise it loads the source and remembers the backup. restore shows the empty-selection dialog
 * when nothing is chosen. Otherwise it copies the restore model's mirror settings into the setup
 * controller as the alternate server and starts the controller with the remembered backup and
 * selection. activate and deactivate do nothing here.
 */
package com.jalvelio.ui.restore;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.tasks.BackupInfo;
import com.jalvelio.dto.web.BackupInfoExtended;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.restore.setup.RestoreSetupController;

import javax.swing.Icon;
import javax.swing.JComponent;

class LocalRestorePanel implements RestoreModePanel {
    private final StringResource strRes;
    private final UiImages uiImages;
    private final RestoreSetupController restoreSetupController;
    private final RestoreEmptyView restoreEmptyView;
    private final LocalRestoreSource restoreSource;
    private final RestoreModel restoreModel;
    /**
     * Null until a backup with a local section is loaded; restore passes whatever is held here
     * straight to the setup controller.
     */
    private BackupInfo backupInfo;

    LocalRestorePanel(LocalRestoreSource restoreSource, StringResource strRes, UiImages uiImages, RestoreSetupController restoreSetupController, RestoreEmptyView restoreEmptyView, RestoreModel restoreModel) {
        this.strRes = strRes;
        this.uiImages = uiImages;
        this.restoreSetupController = restoreSetupController;
        this.restoreEmptyView = restoreEmptyView;
        this.restoreSource = restoreSource;
        this.restoreModel = restoreModel;
    }

    @Override
    public String getTitle() {
        return strRes.getString("ui.backup.computer.mode");
    }

    @Override
    public Icon getIcon() {
        return uiImages.getIcon(UiImage.LOCAL_MODE);
    }

    @Override
    public JComponent getUI() {
        return restoreSource.getUI();
    }

    @Override
    public void activate() {
    }

    @Override
    public void deactivate() {
    }

    @Override
    public void restore() {
        BasicSelectionModel selectionModel = restoreSource.getSelectionModel();
        // Having no inclusion roots counts as an empty selection.
        boolean noSelection = !selectionModel.hasInclusionRoots();

        if (noSelection) {
            restoreEmptyView.show();
        } else {
            // The mirror settings are read from the restore model on every restore, before start,
            // so the latest mirror choice is used.
            restoreSetupController.setAlternateServer(restoreModel.getMirrorRestoreUIModel());
            restoreSetupController.start(backupInfo, selectionModel);
        }
    }

    @Override
    public void loadBackup(BackupInfo backupInfo, BackupInfoExtended backupInfoExtended) {
        // A backup without a local section returns early, leaving the source contents and
        // backupInfo from the previous local backup untouched.
        if (!backupInfoExtended.getLocal().isPresent()) {
            return;
        }

        restoreSource.load(backupInfo, backupInfoExtended);

        this.backupInfo = backupInfo;
    }
}
