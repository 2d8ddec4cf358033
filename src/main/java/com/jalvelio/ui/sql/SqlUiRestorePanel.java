/*
 * Provides SQL database restore as one restore mode. It wraps a SqlUiView driven by an injected
 * SqlUiServerRestoreController, keeps an active flag that activate and deactivate toggle, and
 * remembers the backup passed to loadBackup. restore requires an active panel and a loaded backup.
 * It then checks that a restorable database is selected, asks for overwrite confirmation in a
 * modal dialog, and starts the restore asynchronously, posting a RestoreStartedEvent with the task
 * id once the request succeeds.
 */
package com.jalvelio.ui.sql;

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

public class SqlUiRestorePanel implements RestoreModePanel
{
    private static final Logger LOGGER = LoggerFactory.getLogger(SqlUiRestorePanel.class);

    private final JFrame owner;
    private final StringResource strRes;
    private final UiImages uiImages;
    private final RestoreModel restoreModel;
    private final AsyncRequestService asyncRequestService;

    private final SqlUiView view;
    private final SqlUiServerRestoreController controller;
    private final EventBus eventBus;

    /**
     * False until activate; restore throws IllegalStateException while this is false.
     */
    private boolean active;
    /**
     * Empty until loadBackup is called; restore throws IllegalStateException while it is empty.
     */
    private Optional<BackupInfo> backupInfo = Optional.empty();


    public SqlUiRestorePanel(JFrame owner, StringResource strRes, UiStyles styles, UiImages uiImages,
                             UiPreconditions uiPreconditions, SqlUiServerRestoreController controller,
                             RestoreModel restoreModel, AsyncRequestService asyncRequestService, EventBus eventBus,
                             SqlUiPopupMenuLayoutFactory sqlUiPopupMenuLayoutFactory)
    {
        this.owner = owner;
        this.strRes = strRes;
        this.uiImages = uiImages;
        this.restoreModel = restoreModel;
        this.asyncRequestService = asyncRequestService;
        this.eventBus = eventBus;

        // The view and this panel share the same controller, so the selection made in the view is
        // what restore reads through controller.getSelectionModel().
        this.view = new SqlUiView(strRes, styles, uiImages, uiPreconditions,
                controller, sqlUiPopupMenuLayoutFactory);
        this.controller = controller;
    }

    @Override
    public String getTitle()
    {
        return strRes.getString("ui.backup.sql.mode");
    }

    @Override
    public Icon getIcon()
    {
        return uiImages.getIcon(UiImage.SQL_MODE);
    }

    @Override
    public void activate()
    {
        this.active = true;
    }

    @Override
    public void deactivate()
    {
        this.active = false;
    }

    @Override
    public JComponent getUI()
    {
        return view.getUI();
    }

    @Override
    public void restore()
    {
        Preconditions.checkState(active, "must be active");
        Preconditions.checkState(backupInfo.isPresent(), "no backup loaded");

        // With nothing restorable selected, a one-button information dialog is shown and restore
        // returns without opening the setup dialog; the options array replaces the yes/no buttons
        // with a single OK.
        if (!controller.anyRestorableDatabaseSelected())
        {
            JOptionPane.showOptionDialog(owner,
                    strRes.getString("ui.select.the.databases.you.want.to.restore"),
                    strRes.getString("ui.no.databases.selected"),
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.INFORMATION_MESSAGE, null,
                    new Object[]{strRes.getString("ui.ok")},
                    strRes.getString("ui.ok"));
            return;
        }

        SqlUiRestoreSetupDialog optionDialog = new SqlUiRestoreSetupDialog(owner, strRes);

        // The dialog is modal, so this call blocks until ok or cancel hides it, and by then
        // getChoice has a value.
        optionDialog.setVisible(true);

        // Only OK starts the restore; Cancel, Escape and closing the window do nothing. The
        // lambdas read the backupInfo field when they run. On success they post the task id, and a
        // failure is only logged.
        if (optionDialog.getChoice() == SqlUiRestoreSetupDialog.Choice.OK)
            asyncRequestService.doRequestForObject(
                    () -> restoreModel.restoreSqlDatabases(backupInfo.get(), controller.getSelectionModel()),
                    taskId -> eventBus.post(new RestoreStartedEvent(taskId)),
                    e -> LOGGER.error("restore failed to start", e));
    }

    @Override
    public void loadBackup(BackupInfo backupInfo, BackupInfoExtended backupInfoExtended)
    {
        // The backup is stored before the controller is reset, because restore needs both.
        this.backupInfo = Optional.of(backupInfo);
        controller.reset(backupInfo, backupInfoExtended);
    }
}
