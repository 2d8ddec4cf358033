/*
 * Event for a failed status query, holding the task state and the exception raised. Processing
 * routes it to the error handler, which leaves the task registered so later polls query it again.
 */
package com.jalvelio.ui.events;

public class QueryErrorTaskProgressEvent<S, R> implements TaskProgressEvent<S, R> {
    private final TaskState<S, R> state;
    private final Exception exception;

    public QueryErrorTaskProgressEvent(TaskState<S, R> state, Exception exception) {
        this.state = state;
        this.exception = exception;
    }

    public TaskState<S, R> getState() {
        return state;
    }

    public Exception getException() {
        return exception;
    }

    @Override
    public void process(TaskProgressEventProcessor<S, R> processor) {
        processor.error(this);
    }
}
