/*
 * Receives each kind of progress event for one registered task, called through the processor on
 * the UI thread.
 */
package com.jalvelio.ui.events;

public interface TaskCallback<S, R> {
    void queued(QueuedTaskProgressEvent<S, R> event);

    void active(ActiveTaskProgressEvent<S, R> event);

    void completed(CompletedTaskProgressEvent<S, R> event);

    void error(QueryErrorTaskProgressEvent<S, R> event);

    void missing(MissingTaskProgressEvent<S, R> event);
}
