/*
 * Starts restore source preparation tasks and routes each task's outcome to callbacks supplied by
 * the caller. prepare queues the task through the service on a background request. It stores the
 * success and failure callbacks under the returned task id, then activates the task so its
 * progress events reach the base TaskProgressController and the view. Each terminal override calls
 * the base handler first. done then removes the stored context and runs one of its callbacks; the
 * success callback runs only from success.
 */
package com.jalvelio.ui.restore;

import com.jalvelio.dto.tasks.BackupInfo;
import com.jalvelio.dto.tasks.RestoreSourcePreparationProgress;
import com.jalvelio.dto.tasks.RestoreSourcePreparationSuccess;
import com.jalvelio.dto.tasks.TaskResult;
import com.jalvelio.dto.tasks.TaskStatusValue;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.events.TaskProgressEventsController;
import com.jalvelio.ui.progress.TaskProgressController;
import com.jalvelio.ui.tasks.TasksController;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RestoreSourcePreparationUiController extends TaskProgressController<RestoreSourcePreparationProgress, RestoreSourcePreparationSuccess> {

	private static final Logger LOGGER = LoggerFactory.getLogger(RestoreSourcePreparationUiController.class);

	private final TasksController tasksController;
	private final AsyncRequestService asyncRequestService;
	private final RestoreSourcePreparationUiService service;
	/**
	 * Entries live from queueing until the first terminal event for that id. A later terminal
	 * event for the same id finds no entry and runs no callback.
	 */
	private final Map<String, TaskContext> contexts = Maps.newHashMap();

	@Autowired
	public RestoreSourcePreparationUiController(RestoreSourcePreparationUiView view,
	                                            TasksController tasksController,
	                                            TaskProgressEventsController<TaskStatusValue, TaskResult> taskProgressEventsController,
	                                            AsyncRequestService asyncRequestService,
	                                            RestoreSourcePreparationUiService service) {
		super(view, taskProgressEventsController);
		this.tasksController = tasksController;
		this.asyncRequestService = asyncRequestService;
		this.service = service;
	}

	@Override
	public void hide() {

	}

	/**
	 * On a request error, the failed callback runs at once and no context is stored. Task events
	 * can then never trigger callbacks for this attempt.
	 */
	void prepare(BackupInfo backupInfo, Optional<String> alternateServer, Runnable success, Runnable failed) {
		asyncRequestService.doRequestForObject(() -> service.queuePreparationTask(backupInfo, alternateServer),
		                                       taskId -> {
			                                       // The callbacks are stored before the task is
			                                       // activated, so a terminal event caused by
			                                       // activation can already find them.
			                                       contexts.put(taskId, new TaskContext(success, failed));
			                                       tasksController.activate(taskId);
		                                       },
		                                       error -> {
			                                       LOGGER.error("restore source preparation failed", error);
			                                       failed.run();
		                                       });
	}

	@Override
	protected void cancelled(String taskId) {
		super.cancelled(taskId);
		done(taskId).ifPresent(TaskContext::failed);
	}

	@Override
	protected void success(String taskId, RestoreSourcePreparationSuccess success) {
		super.success(taskId, success);
		done(taskId).ifPresent(TaskContext::success);
	}

	@Override
	protected void failed(String taskId, TaskResult result) {
		super.failed(taskId, result);
		done(taskId).ifPresent(TaskContext::failed);
	}

	@Override
	protected void responseFailed(String taskId, String message) {
		super.responseFailed(taskId, message);
		done(taskId).ifPresent(TaskContext::failed);
	}

	@Override
	protected void missing(String taskId) {
		super.missing(taskId);
		done(taskId).ifPresent(TaskContext::failed);
	}

	/**
	 * super.done() runs only for ids this controller queued and has not yet finished, so events
	 * for unknown ids change nothing.
	 */
	private Optional<TaskContext> done(String taskId) {
		TaskContext context = contexts.remove(taskId);
		if (context != null) {
			super.done();
		}
		return Optional.ofNullable(context);
	}

	/**
	 * Holds the two callbacks for one task. Which one runs depends on the terminal handler that
	 * fires first.
	 */
	private static class TaskContext {

		private final Runnable success;
		private final Runnable failed;

		TaskContext(Runnable success, Runnable failed) {
			this.success = success;
			this.failed = failed;
		}

		public void success() {
			success.run();
		}

		public void failed() {
			failed.run();
		}
	}
}
