/*
 * Base for task progress models that leaves status lookup and cancellation to subclasses and
 * supplies only the pause between polls. The pause sleeps through the injected ThreadControl
 * rather than the thread directly.
 */
package com.jalvelio.ui.events;

import com.jalvelio.common.thread.ThreadControl;
import com.jalvelio.ui.UiPreconditions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractTaskProgressEventsModel<S, R> implements TaskProgressEventsModel<S, R> {
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractTaskProgressEventsModel.class);
    private static final int PROGRESS_SLEEP_MS = 200;

    private final UiPreconditions preconditions;
    private final ThreadControl threadControl;

    protected AbstractTaskProgressEventsModel() {
        this(new UiPreconditions(), ThreadControl.INSTANCE);
    }

    /**
     * The public constructor passes a new UiPreconditions and the shared ThreadControl instance.
     */
    AbstractTaskProgressEventsModel(UiPreconditions preconditions, ThreadControl threadControl) {
        this.preconditions = preconditions;
        this.threadControl = threadControl;
    }

    @Override
    public abstract TaskProgressEvent<S, R> getStatus(TaskState<S, R> taskState);

    @Override
    public abstract void cancel(String taskId);

    @Override
    public void delay() {
        // The thread check comes before the sleep, so a call from the UI thread is caught before
        // it could block that thread.
        preconditions.checkBackgroundThread();
        try {
            threadControl.sleep(PROGRESS_SLEEP_MS);
        }
        catch (InterruptedException ex) {
            LOGGER.debug("delay interrupted", ex);
        }
    }
}
