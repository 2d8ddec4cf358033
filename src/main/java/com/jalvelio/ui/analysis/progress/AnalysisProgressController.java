/*
 * Drives the analysis progress dialog from task status callbacks. Each stage is passed to the
 * shared task progress base class, and the outcome is then announced on the UI event service. The
 * taskTime field is reset to zero on start and refreshed from each progress update and from the
 * success result. It is carried in the completion event posted after success, cancellation or
 * failure, and in the log-view event. Hiding the dialog posts a report-generation hide event
 * instead of acting on the view.
 */
package com.jalvelio.ui.analysis.progress;

import com.jalvelio.dto.tasks.ScanAnalysisProgress;
import com.jalvelio.dto.tasks.ScanAnalysisSuccess;
import com.jalvelio.dto.tasks.TaskErrorResult;
import com.jalvelio.dto.tasks.TaskResult;
import com.jalvelio.dto.tasks.TaskStatusValue;
import com.jalvelio.ui.UIEventService;
import com.jalvelio.ui.events.TaskProgressEventsController;
import com.jalvelio.ui.progress.ProgressDialog;
import com.jalvelio.ui.progress.TaskProgressController;
import com.jalvelio.ui.selection.report.generator.progress.ReportGenerationProgressHideEvent;

public class AnalysisProgressController
	extends TaskProgressController<ScanAnalysisProgress, ScanAnalysisSuccess> implements ProgressDialog.Controller
{
	private final UIEventService uiEventService;

	/**
	 * Stays zero when a task is cancelled or fails before any progress update arrives, so those
	 * completion events carry zero.
	 */
	private long taskTime;

	AnalysisProgressController(
		AnalysisProgressView view,
		UIEventService uiEventService,
		TaskProgressEventsController<TaskStatusValue, TaskResult> taskProgressEventsController)
	{
		super(view, taskProgressEventsController);
		this.uiEventService = uiEventService;
	}

	@Override
	public boolean isCancelled(TaskErrorResult failure)
	{
		// exit code 21 marks a cancelled task
		return failure.getExitCode() == 21;
	}

	@Override
	public void hide()
	{
		uiEventService.post(new ReportGenerationProgressHideEvent());
	}

	@Override
	public void viewLogs()
	{
		// Calls done() first, then requests the log view with activation set to true.
		done();
		uiEventService.post(new AnalysisViewLogEvent(taskTime, true));
	}

	@Override
	protected void started(String taskId)
	{
		taskTime = 0;
		super.started(taskId);
	}

	@Override
	protected void progress(String taskId, ScanAnalysisProgress progress)
	{
		// The time is refreshed before the base class handles the update, so a later cancel or
		// failure event carries the latest value.
		taskTime = progress.getStarted();
		super.progress(taskId, progress);
	}

	@Override
	protected void success(String taskId, ScanAnalysisSuccess success)
	{
		taskTime = success.getStarted();
		super.success(taskId, success);
		uiEventService.post(new AnalysisCompletedEvent(taskTime));
	}

	@Override
	protected void cancelled(String taskId)
	{
		super.cancelled(taskId);
		uiEventService.post(new AnalysisCompletedEvent(taskTime));
	}

	@Override
	protected void failed(String taskId, TaskResult result)
	{
		super.failed(taskId, result);
		uiEventService.post(new AnalysisCompletedEvent(taskTime));
	}
}
