package com.jalvelio.ui.backup.progress;

import com.jalvelio.dto.tasks.BackupProgress;
import com.jalvelio.dto.tasks.BackupSuccess;
import com.jalvelio.dto.tasks.TaskErrorResult;
import com.jalvelio.dto.tasks.TaskResult;
import com.jalvelio.dto.tasks.TaskStatusValue;
import com.jalvelio.ui.UIEventService;
import com.jalvelio.ui.events.TaskProgressEventsController;
import com.jalvelio.ui.progress.ProgressDialog;
import com.jalvelio.ui.progress.TaskProgressController;

/**
 * Controller for backup progress window.
 *
 */
public class BackupProgressController extends TaskProgressController<BackupProgress, BackupSuccess>
    implements ProgressDialog.Controller {

  /**
   * UI event service used to post backup events
   */
  private final UIEventService uiEventService;

  /**
   * Task time
   */
  private long taskTime;

  /**
   * Constructor
   *
   * @param view                     View
   * @param uiEventService           UI Event Service
   * @param taskProgressEventsController controller delivering task progress events
   */
  BackupProgressController(BackupProgressView view,
                           UIEventService uiEventService,
                           TaskProgressEventsController<TaskStatusValue, TaskResult> taskProgressEventsController) {
    super(view, taskProgressEventsController);
    this.uiEventService = uiEventService;
  }

  /**
   * A failed task counts as cancelled when it ended with exit code 21.
   */
  @Override
  public boolean isCancelled(TaskErrorResult failure) {
    // Any other exit code is reported as a failure rather than a cancellation.
    return failure.getExitCode() == 21;
  }

  /**
   * Ability to hide the progress window without cancellation.
   */
  @Override
  public void hide() {
    uiEventService.post(new BackupProgressHideEvent());
  }

  /**
   * View the backup logs.
   */
  @Override
  public void viewLogs() {
    // The dialog is finished before the log event is posted; the event carries the last known
    // start time.
    done();
    uiEventService.post(new BackupViewLogEvent(taskTime, true));
  }

  @Override
  protected void started(String taskId) {
    // Reset so a new task does not post a completed event carrying the previous task's start time
    // if it ends before any progress arrives.
    taskTime = 0L;
    super.started(taskId);
  }

  @Override
  protected void progress(String taskId, BackupProgress progress) {
    // Each progress update carries the task start time, which the cancelled and failed paths later
    // reuse.
    taskTime = progress.getStarted();
    super.progress(taskId, progress);
  }

  @Override
  protected void success(String taskId, BackupSuccess success) {
    // Taken from the success result so the completed event is correct even when no progress update
    // arrived.
    taskTime = success.getStarted();
    super.success(taskId, success);
    // Posted after the base class has handled the result, so listeners see the view already in its
    // finished state.
    uiEventService.post(new BackupCompletedEvent(taskTime));
  }

  @Override
  protected void cancelled(String taskId) {
    super.cancelled(taskId);
    // Carries the start time from the last progress update, or zero if none arrived.
    uiEventService.post(new BackupCompletedEvent(taskTime));
  }

  @Override
  protected void failed(String taskId, TaskResult result) {
    super.failed(taskId, result);
    uiEventService.post(new BackupCompletedEvent(taskTime));
  }
}
