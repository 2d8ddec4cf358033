/*
 * Drives the rollup progress dialog from task lifecycle callbacks and republishes outcomes on the
 * UI event bus. The inherited progress machinery calls started, then progress reports, then one of
 * success, cancelled or failed. Each override keeps taskTime in step with the start time the
 * reports carry. Every terminal callback posts a RollupCompletedEvent after the base class has
 * handled it. viewLogs and hide hand their work to listeners through events rather than acting
 * directly.
 */
package com.jalvelio.ui.rollup.progress;

import com.jalvelio.dto.tasks.RollupProgress;
import com.jalvelio.dto.tasks.RollupSuccess;
import com.jalvelio.dto.tasks.TaskErrorResult;
import com.jalvelio.dto.tasks.TaskResult;
import com.jalvelio.dto.tasks.TaskStatusValue;
import com.jalvelio.ui.UIEventService;
import com.jalvelio.ui.events.TaskProgressEventsController;
import com.jalvelio.ui.progress.ProgressDialog;
import com.jalvelio.ui.progress.TaskProgressController;

public class RollupProgressController extends TaskProgressController<RollupProgress, RollupSuccess> implements ProgressDialog.Controller
{
    private final UIEventService uiEventService;

    /**
     * Start time of the current rollup, taken from progress and success reports and reset to zero
     * on start, so a cancel or failure before any progress report posts zero.
     */
    private long taskTime;

    RollupProgressController(final RollupProgressView view, final UIEventService uiEventService,
            final TaskProgressEventsController<TaskStatusValue, TaskResult> taskProgressEventsController)
    {
        super(view, taskProgressEventsController);
        this.uiEventService = uiEventService;
    }

    @Override
    public boolean isCancelled(final TaskErrorResult failure)
    {
        // exit code reported for a cancelled rollup
        return failure.getExitCode() == 21;
    }

    @Override
    public void hide()
    {
        uiEventService.post(new RollupProgressHideEvent());
    }

    @Override
    public void viewLogs()
    {
        // Finishes the dialog through the base class first, then asks listeners to open the log
        // for this rollup's time with activation requested.
        done();
        uiEventService.post(new RollupViewLogEvent(taskTime, true));
    }

    @Override
    protected void started(String taskId)
    {
        taskTime = 0L;
        super.started(taskId);
    }

    @Override
    protected void progress(final String taskId, final RollupProgress progress)
    {
        taskTime = progress.getStarted();
        super.progress(taskId, progress);
    }

    @Override
    protected void success(final String taskId, final RollupSuccess success)
    {
        taskTime = success.getStarted();
        super.success(taskId, success);
        uiEventService.post(new RollupCompletedEvent(taskTime));
    }

    @Override
    protected void cancelled(final String taskId)
    {
        super.cancelled(taskId);
        uiEventService.post(new RollupCompletedEvent(taskTime));
    }

    @Override
    protected void failed(final String taskId, final TaskResult result)
    {
        super.failed(taskId, result);
        uiEventService.post(new RollupCompletedEvent(taskTime));
    }
}
