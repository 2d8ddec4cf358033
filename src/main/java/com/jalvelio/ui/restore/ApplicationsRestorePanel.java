/*
 * Lets the user pick application writers from a loaded backup and start an asynchronous restore of
 * them. loadBackup stores the backup and resets the shared writers controller with the writer list
 * from the extended info's VSS section, or with an empty list when that section is absent. restore
 * reads the controller's selection. With nothing selected it shows an OK-only dialog; otherwise it
 * hands the backup and selection to the restore model through the async service and posts a
 * RestoreStartedEvent with the returned task id. restore needs activate and then loadBackup to
 * have run first, or it throws IllegalStateException.
 */
package com.jalvelio.ui.restore;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.tasks.BackupInfo;
import com.jalvelio.dto.vss.generic.GenericVssWriterModel;
import com.jalvelio.dto.web.BackupInfoExtended;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.vss.generic.GenericVssUiRestoreController;
import com.jalvelio.ui.vss.generic.GenericVssUiView;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ApplicationsRestorePanel implements RestoreModePanel {
    private final static Logger LOGGER = LoggerFactory.getLogger(ApplicationsRestorePanel.class);

    private final JFrame owner;
    private final StringResource strRes;
    private final UiImages uiImages;
    private final RestoreModel restoreModel;
    private final AsyncRequestService asyncRequestService;
    private final GenericVssUiView writersView;
    private final GenericVssUiRestoreController writersController;
    private final EventBus eventBus;

    /**
     * Set only by activate and cleared by deactivate; restore refuses to run while it is false.
     */
    private boolean active;
    /**
     * Empty until loadBackup runs; restore's second precondition requires it to be present.
     */
    private Optional<BackupInfo> backupInfo = Optional.empty();

    ApplicationsRestorePanel(
            JFrame owner,
            StringResource strRes,
            UiStyles styles,
            UiImages uiImages,
            UiPreconditions uiPreconditions,
            GenericVssUiRestoreController writersController,
            RestoreModel restoreModel,
            AsyncRequestService asyncRequestService,
            EventBus eventBus)
    {
        this.owner = owner;
        this.strRes = strRes;
        this.uiImages = uiImages;
        this.restoreModel = restoreModel;
        this.asyncRequestService = asyncRequestService;
        this.eventBus = eventBus;
        // The view shares the injected controller but gets its own new EventBus, separate from the
        // application-wide eventBus field used to announce restore starts.
        writersView = new GenericVssUiView(strRes, styles, uiImages, uiPreconditions, writersController, new EventBus());
        this.writersController = writersController;
    }

    @Override
    public String getTitle() {
        return strRes.getString("ui.backup.applications.mode");
    }

    @Override
    public Icon getIcon() {
        return uiImages.getIcon(UiImage.WRITERS_MODE);
    }

    @Override
    public void activate() {
        active = true;
    }

    @Override
    public void deactivate() {
        active = false;
    }

    @Override
    public JComponent getUI() {
        return writersView.getUI();
    }

    @Override
    public void restore() {
        // Both checks throw IllegalStateException with the given message, so calling restore
        // before activate or before any loadBackup fails at once.
        Preconditions.checkState(active, "must be active");
        Preconditions.checkState(backupInfo.isPresent(), "no backup loaded");

        // The selection lives in the controller that loadBackup last reset, so it refers to the
        // writers of the current backup.
        BasicSelectionModel model = writersController.getSelectionModel();

        // No inclusion roots means nothing is selected: the dialog offers a single OK button, its
        // result is ignored, and no restore request is made.
        if (!model.hasInclusionRoots()) {
            JOptionPane.showOptionDialog(
                    owner,
                    strRes.getString("ui.select.the.applications.you.want.to.restore"),
                    strRes.getString("ui.no.applications.selected"),
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.INFORMATION_MESSAGE,
                    null,
                    new Object[]{strRes.getString("ui.ok")},
                    strRes.getString("ui.ok")
            );
        } else {
            // The first lambda runs through the async service. Its result, a task id, is posted as
            // RestoreStartedEvent on the shared bus, while a failure is only logged and raises
            // nothing to the caller.
            asyncRequestService.doRequestForObject(
                    () -> restoreModel.restoreApplications(backupInfo.orElseThrow(() -> new IllegalStateException("backupInfo required")), model),
                    taskId -> eventBus.post(new RestoreStartedEvent(taskId)),
                    e -> LOGGER.error("restore failed to start", e));
        }
    }

    @Override
    public void loadBackup(BackupInfo backupInfo, BackupInfoExtended backupInfoExtended) {
        // The backup is stored before the writer list is resolved, so it is replaced even when the
        // new backup has no VSS section.
        this.backupInfo = Optional.of(backupInfo);

        List<GenericVssWriterModel> writers;

        // Without a VSS section the controller is reset with an empty list rather than keeping the
        // previous backup's writers.
        if (backupInfoExtended.getVss().isPresent()) {
            writers = backupInfoExtended.getVss()
                    .orElseThrow(() -> new IllegalStateException("vss info required"))
                    .getWriters();
        } else {
            writers = Collections.emptyList();
        }

        writersController.reset(writers);
    }
}
