/*
 * A Spring component that builds generic task progress controllers from five services injected
 * once. createProgressControllerFactory passes those services, the task starter and the registered
 * task name into a new GenericTaskProgressController.Factory. createPageController wraps a fresh
 * factory in a GenericTaskProgressViewController, together with a translation provider built from
 * the starter's display name. Each call makes new objects, and nothing is cached between calls.
 */
package com.jalvelio.ui.progress;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.tasks.TaskStatusValue;
import com.jalvelio.dto.tasks.TaskSuccessResult;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.rest.RestErrorInfoUtilities;
import com.jalvelio.ui.tasks.TasksController;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultGenericTaskProgressViewControllerCreator implements GenericTaskProgressViewControllerCreator {

	private final RestErrorInfoUtilities restErrorInfoUtilities;
	private final TasksController tasksController;
	private final RestTaskProgressEventsController restTaskProgressEventsController;
	private final AsyncRequestService asyncRequestService;
	private final StringResource stringResource;

	@Autowired
	DefaultGenericTaskProgressViewControllerCreator(StringResource stringResource,
			RestErrorInfoUtilities restErrorInfoUtilities, TasksController tasksController,
			RestTaskProgressEventsController restTaskProgressEventsController,
			AsyncRequestService asyncRequestService) {
		this.restErrorInfoUtilities = restErrorInfoUtilities;
		this.tasksController = tasksController;
		this.restTaskProgressEventsController = restTaskProgressEventsController;
		this.asyncRequestService = asyncRequestService;
		this.stringResource = stringResource;
	}

	/**
	 * Type parameters are inferred from the caller and the starter; the same registered task name
	 * and starter go straight into the factory.
	 */
	public <Progress extends TaskStatusValue, Success extends TaskSuccessResult, TaskData> GenericTaskProgressController.Factory<Progress, Success, TaskData> createProgressControllerFactory(
			final String registeredTaskName, final RemoteTaskStarter<TaskData> taskStarter) {
		return new GenericTaskProgressController.Factory<>(stringResource, tasksController,
				restTaskProgressEventsController, taskStarter, asyncRequestService, restErrorInfoUtilities, registeredTaskName);
	}

	@Override
	public <Progress extends TaskStatusValue, Success extends TaskSuccessResult, TaskData> GenericTaskProgressViewController<Progress, Success, TaskData> createPageController(
			final String registeredTaskName, final RemoteTaskStarter<TaskData> taskStarter) {
		return new GenericTaskProgressViewController<>(
				createProgressControllerFactory(registeredTaskName, taskStarter),
				new GenericTaskPageControllerTranslationProvider(taskStarter.getTaskDisplayName(), stringResource));
	}

}
