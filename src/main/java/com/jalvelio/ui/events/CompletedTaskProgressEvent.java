/*
 * Event for a finished task, carrying its state and result R; processing routes it to the
 * completed handler, which also drops the task from the tracked map.
 */
package com.jalvelio.ui.events;

public class CompletedTaskProgressEvent<S, R> implements TaskProgressEvent<S, R> {
    private final TaskState<S, R> state;
    private final R result;

    public CompletedTaskProgressEvent(TaskState<S, R> state, R result) {
        this.state = state;
        this.result = result;
    }

    public TaskState<S, R> getState() {
        return state;
    }

    public R getResult() {
        return result;
    }

    @Override
    public void process(TaskProgressEventProcessor<S, R> processor) {
        processor.completed(this);
    }
}
