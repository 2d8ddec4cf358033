/*
 * Exchange restore mode panel that owns its tree view and shares the restore controller with it.
 * loadBackup stores the backup and resets the controller, which fills the view. restore then
 * requires an active panel and a loaded backup, and it informs the user when no restorable
 * database is selected. After the user confirms in the setup dialog, it sends the selection to the
 * restore model asynchronously. Success is announced on the event bus with the new task id, while
 * a failure to start is only logged.
 */
package com.jalvelio.ui.exchange;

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

/**
 * The Exchange mode restore panel: the user picks mailbox databases of the loaded backup, confirms
 * that they are overwritten, and the restore starts as an asynchronous request.
 */
public class ExchangeUiRestorePanel implements RestoreModePanel {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExchangeUiRestorePanel.class);

    private final JFrame owner;
    private final StringResource strRes;
    private final UiImages uiImages;
    private final RestoreModel restoreModel;
    private final AsyncRequestService asyncRequestService;
    private final ExchangeUiView view;
    private final ExchangeUiRestoreController controller;
    private final EventBus eventBus;

    /**
     * Empty until loadBackup runs. restore refuses to run without it.
     */
    private Optional<BackupInfo> backupInfo = Optional.empty();
    /**
     * Set by activate and cleared by deactivate. restore throws while it is false.
     */
    private boolean active;

    ExchangeUiRestorePanel(
            JFrame owner,
            StringResource strRes,
            UiImages uiImages,
            UiStyles uiStyles,
            UiPreconditions uiPreconditions,
            ExchangeUiRestoreController controller,
            RestoreModel restoreModel,
            AsyncRequestService asyncRequestService,
            EventBus eventBus,
            ExchangeUiPopupMenuLayoutFactory popupMenuLayoutFactory) {
        this.owner = owner;
        this.strRes = strRes;
        this.uiImages = uiImages;
        this.restoreModel = restoreModel;
        this.asyncRequestService = asyncRequestService;
        this.eventBus = eventBus;
        // The view is built with the same controller this panel holds, so commands from the view's
        // menus and this panel's restore go through one controller.
        this.view = new ExchangeUiView(strRes, uiImages, uiStyles, uiPreconditions, controller, popupMenuLayoutFactory);
        this.controller = controller;
    }

    @Override
    public String getTitle() {
        return strRes.getString("ui.backup.exchange.mode");
    }

    @Override
    public Icon getIcon() {
        return uiImages.getIcon(UiImage.EXCHANGE_MODE);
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
        // The dialog's only button is OK, and nothing is started in this branch.
        if (!controller.anyRestorableDatabaseSelected()) {
            JOptionPane.showOptionDialog(
                    owner,
                    strRes.getString("ui.select.the.exchange.databases.you.want.to.restore"),
                    strRes.getString("ui.no.exchange.databases.selected"),
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.INFORMATION_MESSAGE,
                    null,
                    new Object[]{strRes.getString("ui.ok")},
                    strRes.getString("ui.ok"));
        } else {
            // Modal: setVisible blocks until the user chooses; only OK starts the restore.
            ExchangeUiRestoreSetupDialog optionDialog = new ExchangeUiRestoreSetupDialog(owner, strRes);
            optionDialog.setVisible(true);
            if (optionDialog.getChoice() == ExchangeUiRestoreSetupDialog.Choice.OK) {
                // The backup is read once here, so the request uses the backup that was loaded
                // when the user confirmed, even if loadBackup runs again before the request
                // executes.
                BackupInfo info = backupInfo.get();
                // The selection model is fetched inside the request lambda, so it is read when the
                // request runs rather than when the dialog closes.
                asyncRequestService.doRequestForObject(
                        () -> restoreModel.restoreExchangeDatabases(info, controller.getSelectionModel()),
                        taskId -> eventBus.post(new RestoreStartedEvent(taskId)),
                        e -> LOGGER.error("restore failed to start", e));
            }
        }
    }

    @Override
    public void loadBackup(BackupInfo backupInfo, BackupInfoExtended backupInfoExtended) {
        // The backup is stored before the controller reset. If reset throws, restore still treats
        // this backup as loaded.
        this.backupInfo = Optional.of(backupInfo);
        controller.reset(backupInfo, backupInfoExtended);
    }
}
