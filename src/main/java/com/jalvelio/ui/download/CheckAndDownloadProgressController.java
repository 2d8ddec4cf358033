/*
 * Drives the check-and-download progress view from task events, inheriting the event handling from
 * TaskProgressController. Success, cancellation and failure each run the base handling first and
 * then post a CheckAndDownloadTaskCompleted event, so listeners learn the task ended whatever the
 * outcome. The class also acts as the ProgressDialog controller: hiding posts a
 * ReportGenerationProgressHideEvent, and viewing logs just calls done().
 */
package com.jalvelio.ui.download;

import com.jalvelio.dto.tasks.TaskErrorResult;
import com.jalvelio.dto.tasks.TaskResult;
import com.jalvelio.dto.tasks.TaskStatusCompoundProgress;
import com.jalvelio.dto.tasks.TaskStatusValue;
import com.jalvelio.dto.tasks.TaskSuccessResult;
import com.jalvelio.ui.UIEventService;
import com.jalvelio.ui.events.TaskProgressEventsController;
import com.jalvelio.ui.progress.ProgressDialog;
import com.jalvelio.ui.progress.TaskProgressController;
import com.jalvelio.ui.progress.TaskProgressView;
import com.jalvelio.ui.selection.report.generator.progress.ReportGenerationProgressHideEvent;

public class CheckAndDownloadProgressController extends TaskProgressController<TaskStatusCompoundProgress, TaskSuccessResult> implements ProgressDialog.Controller {

	private final UIEventService uiEventService;

	CheckAndDownloadProgressController(TaskProgressView<TaskStatusCompoundProgress, TaskSuccessResult> view,
			TaskProgressEventsController<TaskStatusValue, TaskResult> taskProgressEventsController, UIEventService uiEventService) {
		super(view, taskProgressEventsController);

		this.uiEventService = uiEventService;
	}

	@Override
	public boolean isCancelled(TaskErrorResult failure) {
		// A failure counts as a cancellation only when its exit code equals 21; any other code is
		// treated as a real failure.
		return failure.getExitCode() == 21;
	}

	@Override
	public void hide() {
		uiEventService.post(new ReportGenerationProgressHideEvent());
	}

	@Override
	public void viewLogs() {
		done();
	}

	@Override
	protected void started(String taskId) {
		super.started(taskId);
	}

	@Override
	protected void progress(String taskId, TaskStatusCompoundProgress progress) {
		super.progress(taskId, progress);
	}

	@Override
	protected void success(String taskId, TaskSuccessResult success) {
		super.success(taskId, success);
		// The completion event is posted after the base class has updated the view.
		uiEventService.post(new CheckAndDownloadTaskCompleted());
	}

	@Override
	protected void cancelled(String taskId) {
		super.cancelled(taskId);
		uiEventService.post(new CheckAndDownloadTaskCompleted());
	}

	@Override
	protected void failed(String taskId, TaskResult result) {
		super.failed(taskId, result);
		uiEventService.post(new CheckAndDownloadTaskCompleted());
	}

}
