/*
 * Base for task models that supplies a fixed pause between task polls through delay, leaving
 * getTasks to subclasses. The pause and the background-thread check both go through collaborators:
 * the protected constructor uses defaults, and the package-private one accepts replacements.
 */
package com.jalvelio.ui.tasks;

import com.jalvelio.common.thread.ThreadControl;
import com.jalvelio.ui.UiPreconditions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractTasksModel implements TasksModel {
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractTasksModel.class);

    /**
     * One second, passed to ThreadControl.sleep.
     */
    private static final int MONITOR_SLEEP_MS = 1*1000;

    private final UiPreconditions preconditions;
    private final ThreadControl threadControl;

    protected AbstractTasksModel() {
        this(new UiPreconditions(), ThreadControl.INSTANCE);
    }

    AbstractTasksModel(UiPreconditions preconditions, ThreadControl threadControl) {
        this.preconditions = preconditions;
        this.threadControl = threadControl;
    }

    @Override
    public abstract TaskEvent[] getTasks();

    @Override
    public void delay() {
        preconditions.checkBackgroundThread();
        try {
            threadControl.sleep(MONITOR_SLEEP_MS);
        } catch (InterruptedException ex) {
            // An interrupt is logged at debug level and not rethrown, so delay simply returns
            // early.
            LOGGER.debug("delay interrupted", ex);
        }
    }
}
