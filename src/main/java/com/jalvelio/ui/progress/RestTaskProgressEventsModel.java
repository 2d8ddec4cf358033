/*
 * Queries the task REST API for one task and turns each reply into a progress event for the state
 * machine. A completed status triggers a second request for the task result. Both getStatus and
 * cancel check that they run on a background thread. Request failures are not thrown to the
 * caller: an HTTP 404 becomes a missing-task event, any other failure becomes a query-error event,
 * and cancel failures are only logged at debug level.
 */
package com.jalvelio.ui.progress;

import com.jalvelio.dto.tasks.TaskResult;
import com.jalvelio.dto.tasks.TaskStatus;
import com.jalvelio.dto.tasks.TaskStatusValue;
import com.jalvelio.ui.RestService;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.events.AbstractTaskProgressEventsModel;
import com.jalvelio.ui.events.ActiveTaskProgressEvent;
import com.jalvelio.ui.events.CompletedTaskProgressEvent;
import com.jalvelio.ui.events.MissingTaskProgressEvent;
import com.jalvelio.ui.events.QueryErrorTaskProgressEvent;
import com.jalvelio.ui.events.QueuedTaskProgressEvent;
import com.jalvelio.ui.events.TaskProgressEvent;
import com.jalvelio.ui.events.TaskState;
import com.google.common.base.Preconditions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.client.HttpStatusCodeException;

/**
 * Responsible for querying the UI server task API, and mapping the results to state machine progress events.
 */
@Component
public class RestTaskProgressEventsModel extends AbstractTaskProgressEventsModel<TaskStatusValue, TaskResult> {

    private static final Logger LOGGER = LoggerFactory.getLogger(RestTaskProgressEventsModel.class);

    private final UiPreconditions preconditions;

    private final RestService restService;

    @Autowired
    public RestTaskProgressEventsModel(final UiPreconditions preconditions,
            final RestService restService) {
        this.preconditions = Preconditions.checkNotNull(preconditions, "preconditions");
        this.restService = Preconditions.checkNotNull(restService, "restService");
    }

    @Override
    public TaskProgressEvent<TaskStatusValue, TaskResult> getStatus(final TaskState<TaskStatusValue, TaskResult> state) {
        // precondition: attempt to ensure that this is only invoked off the UI thread
        // if it was invoked on the UI thread, it would needlessly slow it down
        preconditions.checkBackgroundThread();

        try {
            // The task ID fills the {taskID} placeholder, so each state polls only its own task.
            final TaskStatus status = restService.getForObject("tasks/{taskID}/status", TaskStatus.class, state.getTaskId());
            switch (status.getType()) {
                case QUEUED:
                    return new QueuedTaskProgressEvent<>(state);
                case ACTIVE:
                    return new ActiveTaskProgressEvent<TaskStatusValue, TaskResult>(state, status.getValue());
                // The result is fetched only once the status says the task is completed. If this
                // second request fails, the catch blocks below still apply, so a completed task
                // can yield a missing-task or query-error event instead.
                case COMPLETED: {
                    TaskResult result = restService.getForObject("tasks/{taskID}/result", TaskResult.class, state.getTaskId());
                    return new CompletedTaskProgressEvent<TaskStatusValue, TaskResult>(state, result);
                }
                // The IllegalStateException thrown here is caught by the generic handler below and
                // reported as a query-error event rather than propagating.
                default:
                    throw new IllegalStateException("unknown status type: " + status.getType());
            }
        } catch (final HttpStatusCodeException ex) {
            // This catch must stay ahead of the generic Exception catch, otherwise a 404 could not
            // be distinguished from other failures.
            if (ex.getStatusCode() == HttpStatus.NOT_FOUND) {
                // i.e. task specified by state machine not present on server
                return new MissingTaskProgressEvent<>(state);
            } else {
                // e.g. forbidden 403
                return new QueryErrorTaskProgressEvent<>(state, ex);
            }
        } catch (final Exception ex) {
            // e.g. could not connect
            return new QueryErrorTaskProgressEvent<>(state, ex);
        }
    }

    @Override
    public void cancel(final String taskId) {
        preconditions.checkBackgroundThread();

        try {
            // An empty body is posted and the response is not inspected.
            restService.postForEntity("tasks/{taskID}/cancel", "", String.class, taskId);
        } catch (Exception ex) {
            // a failed cancel request is only logged
            LOGGER.debug("cancel call failed", ex);
        }
    }


}
