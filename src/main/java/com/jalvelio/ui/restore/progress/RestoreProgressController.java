/*
 * Drives the restore progress dialog from task events, reusing the generic task progress flow and
 * adding restore events posted to the UI event service. Each finishing path, whether success,
 * cancel or failure, lets the superclass handle it first and then posts a completed event carrying
 * the remembered start time.
 */
package com.jalvelio.ui.restore.progress;

import com.jalvelio.dto.tasks.RestoreProgress;
import com.jalvelio.dto.tasks.RestoreSuccess;
import com.jalvelio.dto.tasks.TaskErrorResult;
import com.jalvelio.dto.tasks.TaskResult;
import com.jalvelio.dto.tasks.TaskStatusValue;
import com.jalvelio.ui.UIEventService;
import com.jalvelio.ui.events.TaskProgressEventsController;
import com.jalvelio.ui.progress.ProgressDialog;
import com.jalvelio.ui.progress.TaskProgressController;

/**
 * Controls the UI for the Restore progress component.
 */
public class RestoreProgressController
    extends TaskProgressController<RestoreProgress, RestoreSuccess>
    implements ProgressDialog.Controller {

  private final UIEventService uiEventService;
  /**
   * Start time taken from the latest progress or success update; it is reset to 0 when a task
   * starts, so a task cancelled or failed before any progress reports 0.
   */
  private long taskTime;

  RestoreProgressController(
      RestoreProgressView view,
      UIEventService uiEventService,
      TaskProgressEventsController<TaskStatusValue, TaskResult> taskProgressEventsController) {
    super(view, taskProgressEventsController);
    this.uiEventService = uiEventService;
  }

  @Override
  public boolean isCancelled(TaskErrorResult failure) {
    // Exit code 21 marks a cancelled task
    return failure.getExitCode() == 21;
  }

  @Override
  public void hide() {
    uiEventService.post(new RestoreProgressHideEvent());
  }

  @Override
  public void viewLogs() {
    // done() runs before the log request is posted; the request asks for activation and uses the
    // stored start time.
    this.done();
    uiEventService.post(new RestoreViewLogEvent(taskTime, true));
  }

  @Override
  protected void started(String taskId) {
    taskTime = 0;
    super.started(taskId);
  }

  @Override
  protected void progress(String taskId, RestoreProgress progress) {
    taskTime = progress.getStarted();
    super.progress(taskId, progress);
  }

  @Override
  protected void success(String taskId, RestoreSuccess success) {
    taskTime = success.getStarted();
    super.success(taskId, success);
    uiEventService.post(new RestoreCompletedEvent(taskTime));
  }

  @Override
  protected void cancelled(String taskId) {
    super.cancelled(taskId);
    uiEventService.post(new RestoreCompletedEvent(taskTime));
  }

  @Override
  protected void failed(String taskId, TaskResult result) {
    super.failed(taskId, result);
    uiEventService.post(new RestoreCompletedEvent(taskTime));
  }
}
