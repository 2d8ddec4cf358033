/*
 * Keeps the set of tasks whose progress the UI is watching and links a background monitor to their
 * callbacks. Tasks are registered and cancelled on the UI thread in a concurrent map that the
 * monitor service reads on a background thread. The service's events come back through
 * fireStatusEvents, which runs each one through the processor. start and stop simply forward to
 * the monitor, on the UI thread.
 */
package com.jalvelio.ui.events;

import com.jalvelio.ui.UiBackgroundEventMonitor;
import com.jalvelio.ui.UiBackgroundEventMonitorFactory;
import com.jalvelio.ui.UiPreconditions;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.concurrent.ConcurrentMap;

public class TaskProgressEventsController<S, R> {
    private final UiPreconditions preconditions;
    private final ConcurrentMap<String, TaskState<S, R>> tasks;
    private final UiBackgroundEventMonitor<TaskProgressEvent<S, R>> monitor;
    private final TaskProgressEventProcessor<S, R> processor;

    public TaskProgressEventsController(TaskProgressEventsModel<S, R> model) {
        this(model, new UiPreconditions(), new UiBackgroundEventMonitorFactory());
    }

    TaskProgressEventsController(TaskProgressEventsModel<S, R> model,
                                 UiPreconditions preconditions,
                                 UiBackgroundEventMonitorFactory monitorFactory) {
        this.preconditions = preconditions;
        // Concurrent because the UI thread writes it while the monitor's background thread reads
        // it.
        tasks = Maps.newConcurrentMap();
        // The service gets this controller, the map and the model, so the events it builds are fed
        // back through fireStatusEvents.
        monitor = monitorFactory.create(new TaskProgressMonitorService<>(this, tasks, model));
        processor = new TaskProgressEventProcessor<>(tasks);
    }

    public void start() {
        preconditions.checkUiThread();
        monitor.start();
    }

    public void stop() {
        preconditions.checkUiThread();
        monitor.stop();
    }

    public void register(String taskId, TaskCallback<S, R> callback) {
        // Null or empty ids and null callbacks are rejected before the map is touched.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(taskId), "null or empty taskId");
        Preconditions.checkNotNull(callback, "callback");
        preconditions.checkUiThread();
        TaskState<S, R> state = new TaskState<>(taskId, callback);
        // Registering an id already present replaces its state, dropping the old callback and any
        // pending cancel request.
        tasks.put(taskId, state);
    }

    public void cancel(String taskId) {
        preconditions.checkUiThread();
        // Unknown or already finished ids are ignored; the cancel is only flagged here and carried
        // out by the next background poll.
        TaskState<S, R> state = tasks.get(taskId);
        if (state != null) {
            state.cancel();
        }
    }

    /**
     * Entry used by the monitor service to deliver a batch of events on the UI thread, processed
     * in list order.
     */
    void fireStatusEvents(List<TaskProgressEvent<S, R>> events) {
        preconditions.checkUiThread();
        for (TaskProgressEvent<S, R> event : events) {
            event.process(processor);
        }
    }
}
