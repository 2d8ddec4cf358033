/*
 * Turns the outcome of an update check task into UI feedback and, when the user accepts a newer
 * version, queues its download. The base class runs started on the UI thread when following
 * begins, then one of the four outcome methods when the task ends. Each of those outcome methods
 * resets the wait cursor through checkFinished. A usable result is stored in the shared
 * UpdateModel before any dialog, where the install controller reads the target version. The
 * download request goes through AsyncRequestService, and its task ID is announced by posting a
 * CheckAndDownloadEvent.
 */
package com.jalvelio.ui.update;

import com.jalvelio.dto.tasks.TaskErrorResult;
import com.jalvelio.dto.tasks.TaskSuccessResult;
import com.jalvelio.dto.tasks.UpdateCheckSuccess;
import com.jalvelio.dto.update.Updates;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.UIEventService;
import com.jalvelio.ui.download.CheckAndDownloadEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Follows an update check and tells whether a newer version is offered, naming the newest one; when
 * the user accepts it, starts its download and install, whose progress {@link CheckAndDownloadEvent}
 * shows.
 */
public class UpdateCheckController extends UpdateTaskController {
    private static final Logger LOGGER = LoggerFactory.getLogger(UpdateCheckController.class);

    private final AsyncRequestService asyncRequestService;
    private final UIEventService uiEventService;

    UpdateCheckController(UpdateModel model, UpdateView view, AsyncRequestService asyncRequestService,
                          UIEventService uiEventService) {
        super(model, view);
        this.asyncRequestService = asyncRequestService;
        this.uiEventService = uiEventService;
    }

    @Override
    protected void started(String taskId) {
        view.checkStarted();
    }

    @Override
    protected void succeeded(String taskId, TaskSuccessResult success) {
        view.checkFinished();
        // A success of another type, or one without updates, is treated as a failed check with no
        // reason; showCheckFailed(null) then shows only the generic text.
        if (!(success instanceof UpdateCheckSuccess) || ((UpdateCheckSuccess) success).getUpdates() == null) {
            LOGGER.warn("Update check {} gave no update information: {}", taskId, success);
            view.showCheckFailed(null);
            return;
        }
        Updates updates = ((UpdateCheckSuccess) success).getUpdates();
        // Stored before the dialogs so the install controller can later name the version through
        // model.getUpdates().
        model.setUpdates(updates);
        if (!updates.isUpdateAvailable()) {
            view.showUpToDate(updates.getCurrentVersion());
            return;
        }
        // An available update with no latest version throws IllegalStateException here. The
        // confirm dialog blocks until the user answers, and only a yes starts the download.
        if (view.showUpdateAvailable(updates.getCurrentVersion(), updates.getLatestVersion().orElseThrow(IllegalStateException::new))) {
            // startDownload makes a REST call, so it is handed to the async service instead of
            // running here. The success callback posts the download task ID, and a failure is
            // reported as an install failure.
            asyncRequestService.doRequestForObject(model::startDownload,
                    downloadTaskId -> uiEventService.post(new CheckAndDownloadEvent(downloadTaskId)),
                    t -> {
                        LOGGER.error("Could not start the update download", t);
                        view.showInstallFailed(t.getMessage());
                    });
        }
    }

    @Override
    protected void failed(String taskId, TaskErrorResult error) {
        view.checkFinished();
        view.showCheckFailed(error.getMessage());
    }

    @Override
    protected void cancelled(String taskId) {
        view.checkFinished();
    }

    @Override
    protected void queryFailed(String taskId, String message) {
        view.checkFinished();
        view.showCheckFailed(message);
    }
}
