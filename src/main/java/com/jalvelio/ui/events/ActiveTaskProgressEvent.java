/*
 * Event for a running task, carrying its state and the current status value S reported by the
 * model; processing it hands the event to the processor's active handler.
 */
package com.jalvelio.ui.events;

public class ActiveTaskProgressEvent<S, R> implements TaskProgressEvent<S, R> {
    private final TaskState<S, R> state;
    private final S status;

    public ActiveTaskProgressEvent(TaskState<S, R> state, S status) {
        this.state = state;
        this.status = status;
    }

    public TaskState<S, R> getState() {
        return state;
    }

    public S getStatus() {
        return status;
    }

    @Override
    public void process(TaskProgressEventProcessor<S, R> processor) {
        processor.active(this);
    }
}
