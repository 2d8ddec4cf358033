/*
 * Event for a task the model no longer reports; processing routes it to the missing handler, which
 * stops tracking the task.
 */
package com.jalvelio.ui.events;

public class MissingTaskProgressEvent<S, R> implements TaskProgressEvent<S, R> {
    private final TaskState<S, R> state;

    public MissingTaskProgressEvent(TaskState<S, R> state) {
        this.state = state;
    }

    public TaskState<S, R> getState() {
        return state;
    }

    @Override
    public void process(TaskProgressEventProcessor<S, R> processor) {
        processor.missing(this);
    }
}
