/*
 * Source of task status, cancellation and the pause between polls, all called by the monitor
 * service.
 */
package com.jalvelio.ui.events;

public interface TaskProgressEventsModel<S, R> {

    TaskProgressEvent<S, R> getStatus(TaskState<S, R> state);

    void cancel(String taskId);

    void delay();
}
