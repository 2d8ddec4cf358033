/*
 * Drives the archiving progress dialog and turns task lifecycle callbacks into UI events. It
 * remembers the task's start time from the latest progress or success report and attaches it to
 * the completion and view-log events. started resets it to zero, so a task that ends before any
 * report posts zero.
 */
package com.jalvelio.ui.archiving;

import com.jalvelio.dto.tasks.ArchivingProgress;
import com.jalvelio.dto.tasks.ArchivingSuccess;
import com.jalvelio.dto.tasks.TaskErrorResult;
import com.jalvelio.dto.tasks.TaskResult;
import com.jalvelio.dto.tasks.TaskStatusValue;
import com.jalvelio.ui.UIEventService;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.UiTaskSchedulingServices;
import com.jalvelio.ui.events.TaskProgressEventsController;
import com.jalvelio.ui.progress.ProgressDialog;
import com.jalvelio.ui.progress.TaskProgressController;
import com.jalvelio.ui.progress.TaskProgressView;

class ArchivingProgressController extends TaskProgressController<ArchivingProgress, ArchivingSuccess> implements
	ProgressDialog.Controller {

    private final UIEventService uiEventService;

    private long taskTime;

    ArchivingProgressController(TaskProgressView<ArchivingProgress, ArchivingSuccess> view, UIEventService uiEventService, TaskProgressEventsController<TaskStatusValue, TaskResult> taskProgressEventsController,
            UiPreconditions preconditions, UiTaskSchedulingServices taskSchedulingServices) {
        super(view, taskProgressEventsController, preconditions, taskSchedulingServices);

        this.uiEventService = uiEventService;
    }

    @Override
    public void hide() {
        // Hiding only posts an event; listeners decide what happens to the dialog.
        uiEventService.post(new ArchivingProgressHideEvent());
    }

    @Override
    public void viewLogs() {
        done();
        uiEventService.post(new ArchivingViewLogEvent(taskTime, true));
    }

    @Override
    protected void started(String taskId) {
        taskTime = 0;
        super.started(taskId);
    }

    @Override
    protected void progress(String taskId, ArchivingProgress progress) {
        taskTime = progress.getStarted();
        super.progress(taskId, progress);
    }

    @Override
    protected void success(String taskId, ArchivingSuccess success) {
        // The start time is taken before calling super so the completion event posted afterwards
        // carries this report's value.
        taskTime = success.getStarted();
        super.success(taskId, success);
        uiEventService.post(new ArchivingCompletedEvent(taskTime));
    }

    @Override
    protected void cancelled(String taskId) {
        super.cancelled(taskId);
        // Cancelled and failed tasks post the same completion event as success, using the last
        // start time seen.
        uiEventService.post(new ArchivingCompletedEvent(taskTime));
    }

    @Override
    protected void failed(String taskId, TaskResult result) {
        super.failed(taskId, result);
        uiEventService.post(new ArchivingCompletedEvent(taskTime));
    }

    @Override
    public boolean isCancelled(TaskErrorResult failure) {
        // exit code reported by a cancelled task
        return failure.getExitCode() == 21;
    }
}
