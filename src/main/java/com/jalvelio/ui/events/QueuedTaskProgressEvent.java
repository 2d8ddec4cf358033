/*
 * Event for a task that has not started running yet; processing routes it to the queued handler,
 * which forwards it to the task's callback.
 */
package com.jalvelio.ui.events;

public class QueuedTaskProgressEvent<S, R> implements TaskProgressEvent<S, R> {
    private final TaskState<S, R> state;

    public QueuedTaskProgressEvent(TaskState<S, R> state) {
        this.state = state;
    }

    public TaskState<S, R> getState() {
        return state;
    }

    @Override
    public void process(TaskProgressEventProcessor<S, R> processor) {
        processor.queued(this);
    }
}
