/*
 * Presents Hyper-V restore as one restore mode: it supplies the tab title, the icon and the tree
 * view, and turns a restore request into a restore task. loadBackup must run before restore, and
 * the panel must be active; restore checks both, then asks the shared controller whether anything
 * restorable is selected. With nothing selected it shows a one-button notice. Otherwise it shows a
 * modal overwrite warning, and only on OK does it ask the model to restore the loaded backup with
 * the controller's selection, posting the returned task id on the event bus.
 */
package com.jalvelio.ui.hyperv;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.tasks.BackupInfo;
import com.jalvelio.dto.web.BackupInfoExtended;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.app.UiDeveloperMode;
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

/**
 * The Hyper-V mode restore panel.
 *
 */
public class HyperVUiRestorePanel implements RestoreModePanel {

    private static final Logger LOGGER = LoggerFactory.getLogger(HyperVUiRestorePanel.class);

    private final JFrame owner;
    private final StringResource strRes;
    private final UiImages uiImages;
    private final RestoreModel restoreModel;
    private final AsyncRequestService asyncRequestService;
    private final HyperVUiView view;
    private final HyperVUiRestoreController controller;
    private final EventBus eventBus;

    /**
     * Empty until loadBackup runs; restore throws IllegalStateException while it is empty.
     */
    private Optional<BackupInfo> backupInfo = Optional.empty();
    /**
     * Set by activate and cleared by deactivate; restore throws IllegalStateException while it is
     * false.
     */
    private boolean active;

    HyperVUiRestorePanel(
        JFrame owner,
        StringResource strRes,
        UiImages uiImages,
        UiStyles uiStyles,
        UiPreconditions uiPreconditions,
        UiDeveloperMode featureFlags,
        HyperVUiRestoreController controller,
        RestoreModel restoreModel,
        AsyncRequestService asyncRequestService,
        EventBus eventBus,
        HyperVUiPopupMenuLayoutFactory hyperVUiPopupMenuLayoutFactory) {
        this.owner = owner;
        this.strRes = strRes;
        this.uiImages = uiImages;
        this.restoreModel = restoreModel;
        this.asyncRequestService = asyncRequestService;
        this.eventBus = eventBus;
        // The view receives the same controller instance that restore and loadBackup use.
        this.view =
            new HyperVUiView(strRes, uiImages, uiStyles, uiPreconditions, featureFlags, controller,
                             hyperVUiPopupMenuLayoutFactory);
        this.controller = controller;
    }

    @Override
    public String getTitle() {
        return strRes.getString("ui.backup.hyperv.mode");
    }

    @Override
    public Icon getIcon() {
        return uiImages.getIcon(UiImage.HYPERV_MODE);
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
        if (!controller.anyRestorableComponentsSelected()) {
            // The options array replaces the YES_NO buttons, so the notice shows a single OK
            // button. Its return value is ignored and nothing is restored.
            JOptionPane.showOptionDialog(
                owner,
                strRes.getString("ui.select.the.hyperv.components.you.want.to.restore"),
                strRes.getString("ui.no.hyperv.components.selected"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.INFORMATION_MESSAGE,
                null,
                new Object[] {strRes.getString("ui.ok")},
                strRes.getString("ui.ok"));
        } else {
            HyperVUiRestoreSetupDialog optionDialog = new HyperVUiRestoreSetupDialog(owner, strRes);
            // The dialog is modal, so this call blocks until OK, Cancel, Escape or a window close
            // sets a choice.
            optionDialog.setVisible(true);
            if (optionDialog.getChoice() == HyperVUiRestoreSetupDialog.Choice.OK) {
                // The first lambda starts the restore. Its result, a task id, is passed to the
                // second lambda and posted as RestoreStartedEvent. A failure to start is only
                // logged by the third lambda.
                asyncRequestService.doRequestForObject(
                    () -> restoreModel.restoreHyperVVirtualMachines(
                        backupInfo.get(),
                        controller.getSelectionModel()),
                    taskId -> eventBus.post(new RestoreStartedEvent(taskId)),
                    (e) -> LOGGER.error("restore failed to start", e));
            }
        }
    }

    @Override
    public void loadBackup(BackupInfo backupInfo, BackupInfoExtended backupInfoExtended) {
        // Calling this again replaces both the stored backup and the controller state, so a later
        // restore uses the newest backup.
        this.backupInfo = Optional.of(backupInfo);
        this.controller.reset(backupInfo, backupInfoExtended);
    }
}
