/*
 * Starts a remote task through a RemoteTaskStarter and reports failures of the start request to a
 * TaskProgressView. execute hands the start call to AsyncRequestService. A returned task id is
 * logged and passed to TasksController.activate. A failure becomes a message for
 * view.responseFailed, taken from the parsed REST error body when possible, otherwise from a
 * localized "could not start" text, with the throwable logged. The nested Factory holds the shared
 * dependencies, builds one controller per view and registers each with TasksController under a
 * single registration name.
 */
package com.jalvelio.ui.progress;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.tasks.TaskResult;
import com.jalvelio.dto.tasks.TaskStatusValue;
import com.jalvelio.dto.tasks.TaskSuccessResult;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.events.TaskProgressEventsController;
import com.jalvelio.ui.rest.RestErrorInfoUtilities;
import com.jalvelio.ui.tasks.TasksController;
import com.jalvelio.validation.response.ErrorInfo;
import com.google.common.base.Strings;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.RestClientResponseException;

// TaskData   - data passed to TaskStarter to initiate a task
public class GenericTaskProgressController<Progress extends TaskStatusValue, Success extends TaskSuccessResult, TaskData> 
extends TaskProgressController<Progress, Success> {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(GenericTaskProgressController.class);
    
    /**
     * The same view is also given to the superclass; it is kept here because start failures reach
     * this class only as a throwable, with no task id, and are reported straight to the view.
     */
    private final TaskProgressView<Progress, Success> view;
    private final TasksController tasksController;
    private final RemoteTaskStarter<TaskData> taskStarter;
    private final AsyncRequestService asyncRequestService;

    private final RestErrorInfoUtilities restErrorInfoUtilities;

    private final StringResource stringResource;
    
    /**
     * Private, so in the shown code instances come only from Factory.create, which also registers
     * each one with TasksController.
     */
    private GenericTaskProgressController(StringResource stringResource,
                                          TaskProgressView<Progress, Success> view,
                                          TasksController tasksController,
                                          TaskProgressEventsController<TaskStatusValue, TaskResult> taskProgressEventsController,
                                          RemoteTaskStarter<TaskData> taskStarter,
                                          AsyncRequestService asyncRequestService,
                                          RestErrorInfoUtilities restErrorInfoUtilities) {
        
        super(view, taskProgressEventsController);
        this.stringResource = stringResource;
        this.view = view;
        this.tasksController = tasksController;
        this.taskStarter = taskStarter;
        this.asyncRequestService = asyncRequestService;

        this.restErrorInfoUtilities = restErrorInfoUtilities;
    }
    
    /**
     * The start call is passed as a supplier, so startTask runs when the service invokes it, not
     * in this method; its String result goes to the success handler and any throwable goes to the
     * error handler.
     */
    public void execute(final TaskData data) {
        asyncRequestService.doRequestForObject(() -> taskStarter.startTask(data),
                                               this::handleTaskQueuedSuccess,
                                               this::handleTaskQueuedError);
    }
    
    private void handleTaskQueuedSuccess(String taskId) {
        LOGGER.info("Remote Task '{}' has been queued (id = {})", taskStarter.getTaskDisplayName(), taskId);
        // Only a successfully queued task is activated; a failed start never reaches
        // TasksController.
        tasksController.activate(taskId);
    }
    
    /**
     * Prefers the server's own explanation. Example: an ErrorInfo with detail "" or null and title
     * "Bad Request" shows "Bad Request"; a non-empty detail wins over the title.
     */
    private void handleTaskQueuedError(Throwable t) {
        // Only RestClientResponseException carries a response body that may parse into ErrorInfo;
        // any other throwable goes straight to the generic message.
        if (t instanceof RestClientResponseException) {
            Optional<ErrorInfo> errorInfo = restErrorInfoUtilities.parser().parse((RestClientResponseException)t);
            if (errorInfo.isPresent()) {
                if (!Strings.isNullOrEmpty(errorInfo.get().getDetail())) {
                    view.responseFailed(errorInfo.get().getDetail());    
                } else {
                    view.responseFailed(errorInfo.get().getTitle());
                }
            } else {
                // The response body did not parse into an ErrorInfo, so no server text is
                // available.
                handleUntranslatableTaskQueuedError(t);
            }
        } else {
            handleUntranslatableTaskQueuedError(t);
        }
    }
    
    /**
     * Builds two texts from the same display name at index 0: the log text, and a view text that
     * points the user to the log, where the stack trace is written.
     */
    private void handleUntranslatableTaskQueuedError(Throwable t) {
        String logError = stringResource.format("ui.task.progress.controller.could.not.start.task.0",
                                                new Object[]{taskStarter.getTaskDisplayName()});
        String viewError = stringResource.format("ui.task.progress.controller.could.not.start.task.0.see.log", 
                                                 new Object[]{taskStarter.getTaskDisplayName()});
        LOGGER.error(logError, t);
        view.responseFailed(viewError);
    }
    
    /**
     * Overrides the superclass hide with an empty body, so hiding has no effect through this
     * controller.
     */
    @Override
    public void hide() {
    }

    
    /**
     * Holds the dependencies shared by every controller it creates, so callers only need to supply
     * the view.
     */
    public static class Factory<Progress extends TaskStatusValue, Success extends TaskSuccessResult, TaskData> {
        
        private final StringResource stringResource;
        private final String taskRegistrationName;
        private final TasksController tasksController;
        private final TaskProgressEventsController<TaskStatusValue, TaskResult> taskProgressEventsController;
        private final RemoteTaskStarter<TaskData> taskStarter;
        private final AsyncRequestService asyncRequestService;
        private final RestErrorInfoUtilities restErrorInfoUtilities;
        
        public Factory(StringResource stringResource,
                       TasksController tasksController,
                       TaskProgressEventsController<TaskStatusValue, TaskResult> taskProgressEventsController,
                       RemoteTaskStarter<TaskData> taskStarter,
                       AsyncRequestService asyncRequestService,
                       RestErrorInfoUtilities restErrorInfoUtilities,
                       String taskRegistrationName) {
            this.stringResource = stringResource;
            this.taskRegistrationName = taskRegistrationName;
            this.tasksController = tasksController;
            this.taskProgressEventsController = taskProgressEventsController;
            this.taskStarter = taskStarter;
            this.asyncRequestService = asyncRequestService;
            this.restErrorInfoUtilities = restErrorInfoUtilities;
        }
        
        public GenericTaskProgressController<Progress, Success, TaskData> create(TaskProgressView<Progress, Success> taskProgressView) {
            GenericTaskProgressController<Progress, Success, TaskData> taskProgressController = 
                new GenericTaskProgressController<Progress, Success, TaskData>(stringResource,
                                                                               taskProgressView,
                                                                               tasksController,
                                                                               taskProgressEventsController,
                                                                               taskStarter,
                                                                               asyncRequestService,
                                                                               restErrorInfoUtilities);
            // Registers each new controller under the same taskRegistrationName before returning
            // it.
            tasksController.register(taskRegistrationName, taskProgressController, suppressTaskActivation);
            return taskProgressController;
        }
        
        /**
         * Assigned nowhere else in the class, so every register call receives false; field
         * initializers run before the constructor body, so create always sees this value.
         */
        private boolean suppressTaskActivation = false;
    }
}
