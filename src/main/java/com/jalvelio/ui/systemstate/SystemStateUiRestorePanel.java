/*
 * Presents system-state restore as one restore mode, supplying the title, icon and tree view.
 * loadBackup records the backup and forwards it to the controller, which rebuilds the tree model.
 * restore asks the user how to proceed, then reads the controller's selection and starts the
 * restore asynchronously, posting a RestoreStartedEvent with the returned task id. restore
 * requires activate and loadBackup to have run first.
 */
package com.jalvelio.ui.systemstate;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.tasks.BackupInfo;
import com.jalvelio.dto.web.BackupInfoExtended;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.restore.RestoreModePanel;
import com.jalvelio.ui.restore.RestoreModel;
import com.jalvelio.ui.restore.RestoreStartedEvent;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;

import java.util.Optional;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemStateUiRestorePanel implements RestoreModePanel {
    private static final Logger LOGGER = LoggerFactory.getLogger(SystemStateUiRestorePanel.class);

    private final JFrame owner;
    private final StringResource strRes;
    private final UiImages uiImages;
    private final RestoreModel restoreModel;
    private final AsyncRequestService asyncRequestService;
    private final SystemStateUiView view;
    private final SystemStateUiRestoreController controller;
    private final EventBus eventBus;

    /**
     * Empty until loadBackup runs; restore refuses to proceed while it is empty.
     */
    private Optional<BackupInfo> backupInfo = Optional.empty();
    /**
     * Set and cleared by activate and deactivate; restore throws IllegalStateException unless it
     * is true.
     */
    private boolean active;

    SystemStateUiRestorePanel(
            JFrame owner,
            StringResource strRes,
            UiImages uiImages,
            UiStyles styles,
            UiPreconditions uiPreconditions,
            SystemStateUiRestoreController controller,
            RestoreModel restoreModel,
            AsyncRequestService asyncRequestService,
            EventBus eventBus
    ) {
        this.owner = owner;
        this.strRes = strRes;
        this.uiImages = uiImages;
        this.restoreModel = restoreModel;
        this.asyncRequestService = asyncRequestService;
        this.eventBus = eventBus;

        view = new SystemStateUiView(strRes, uiImages, styles, uiPreconditions, controller);

        this.controller = controller;
    }

    @Override
    public String getTitle() {
        return strRes.getString("ui.backup.systemstate.mode");
    }

    @Override
    public Icon getIcon() {
        return uiImages.getIcon(UiImage.SYSTEM_STATE_MODE);
    }

    @Override
    public void activate() {
        this.active = true;
    }

    @Override
    public void deactivate() {
        this.active = false;
    }

    @Override
    public JComponent getUI() {
        return view.getUI();
    }

    @Override
    public void restore() {
        Preconditions.checkState(active, "must be active");
        Preconditions.checkState(backupInfo.isPresent(), "no backup loaded");

        // When no writer that is free of errors is included, only an information dialog with a
        // single OK button is shown and no restore starts.
        if (!controller.anyRestorableWritersSelected()) {
            JOptionPane.showOptionDialog(
                    owner,
                    strRes.getString("ui.systemstate.no.writers.to.restore"),
                    strRes.getString("ui.systemstate.no.writers.selected"),
                    JOptionPane.YES_OPTION,
                    JOptionPane.INFORMATION_MESSAGE, null, new Object[]{strRes.getString("ui.ok")}, strRes.getString("ui.ok"));
        } else {
            // The dialog is modal, so setVisible(true) blocks until the user picks an option,
            // presses Escape or closes the window; only then is getChoice read.
            SystemStateUiRestoreSetupDialog optionDialog = new SystemStateUiRestoreSetupDialog(owner, strRes);
            optionDialog.setVisible(true);
            if (optionDialog.getChoice() == SystemStateUiRestoreSetupDialog.Choice.RESTORE_RESTART ||
                    optionDialog.getChoice() == SystemStateUiRestoreSetupDialog.Choice.RESTORE_ONLY) {

                // Both restore choices start the same request and differ only in this flag; CANCEL
                // matches neither, so nothing happens.
                boolean restart = optionDialog.getChoice() == SystemStateUiRestoreSetupDialog.Choice.RESTORE_RESTART;
                // The backup and selection are read when the supplier runs, not when restore is
                // called; on success the task id is posted to the event bus, and a failure is only
                // logged.
                asyncRequestService.doRequestForObject(
                        () -> restoreModel.restoreSystemStateWriters(backupInfo.get(), controller.getSelectionModel(), restart),
                        taskId -> eventBus.post(new RestoreStartedEvent(taskId)),
                        e -> LOGGER.error("restore failed to start", e)
                );
            }
        }
    }

    @Override
    public void loadBackup(BackupInfo backupInfo, BackupInfoExtended backupInfoExtended) {
        // The backup is stored before the controller reset so that restore can use it; a null
        // backupInfo fails in Optional.of.
        this.backupInfo = Optional.of(backupInfo);

        controller.reset(backupInfo, backupInfoExtended);
    }
}
