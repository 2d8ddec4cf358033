package com.jalvelio.ui.update;

import com.jalvelio.dto.tasks.TaskErrorResult;
import com.jalvelio.dto.tasks.TaskSuccessResult;
import com.jalvelio.dto.tasks.UpdateCheckSuccess;
import com.jalvelio.dto.update.Updates;
import com.jalvelio.ui.AsyncRequestService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Follows an update check; when it finds a newer version it offers to install the newest one and
 * starts that install on the service.
 */
public class UpdateCheckController extends UpdateTaskController {
    private static final Logger LOGGER = LoggerFactory.getLogger(UpdateCheckController.class);

    private final AsyncRequestService asyncRequestService;

    UpdateCheckController(UpdateModel model, UpdateView view, AsyncRequestService asyncRequestService) {
        super(model, view);
        this.asyncRequestService = asyncRequestService;
    }

    @Override
    protected void started(String taskId) {
        view.checkStarted();
    }

    @Override
    protected void succeeded(String taskId, TaskSuccessResult success) {
        view.checkFinished();
        if (!(success instanceof UpdateCheckSuccess) || ((UpdateCheckSuccess) success).getUpdates() == null) {
            LOGGER.warn("Update check {} gave no update information: {}", taskId, success);
            view.showCheckFailed(null);
            return;
        }
        Updates updates = ((UpdateCheckSuccess) success).getUpdates();
        model.setUpdates(updates);
        if (!updates.isUpdateAvailable()) {
            view.showUpToDate(updates.getCurrentVersion());
            return;
        }
        String latest = updates.getLatestVersion().orElseThrow(IllegalStateException::new);
        if (view.confirmInstall(updates.getCurrentVersion(), latest)) {
            asyncRequestService.doRequestForObject(
                    () -> model.startInstall(latest),
                    installTaskId -> LOGGER.info("Update to {} queued as {}", latest, installTaskId),
                    t -> {
                        LOGGER.error("Could not start the update to {}", latest, t);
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
