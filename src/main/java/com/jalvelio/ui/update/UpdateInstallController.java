package com.jalvelio.ui.update;

import com.jalvelio.dto.tasks.TaskErrorResult;
import com.jalvelio.dto.tasks.TaskSuccessResult;

/**
 * Follows an update install: shows that it runs and tells the user how it ended. Losing the
 * service while installing is expected, as the install restarts it.
 */
public class UpdateInstallController extends UpdateTaskController {

    public UpdateInstallController(UpdateModel model, UpdateView view) {
        super(model, view);
    }

    @Override
    protected void started(String taskId) {
        // The version comes from the last check in the shared model; without a check the window
        // shows the generic text.
        view.installStarted(model.getUpdates().flatMap(u -> u.getLatestVersion()));
    }

    @Override
    protected void succeeded(String taskId, TaskSuccessResult success) {
        view.installFinished();
        view.showInstallCompleted();
    }

    @Override
    protected void failed(String taskId, TaskErrorResult error) {
        view.installFinished();
        view.showInstallFailed(error.getMessage());
    }

    @Override
    protected void cancelled(String taskId) {
        view.installFinished();
        view.showInstallCancelled();
    }

    @Override
    protected void queryFailed(String taskId, String message) {
        view.installFinished();
        // A lost service is reported as information, not as an error, because the install restarts
        // the service.
        view.showInstallConnectionLost();
    }
}
