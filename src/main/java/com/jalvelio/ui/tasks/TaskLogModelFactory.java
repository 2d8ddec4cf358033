package com.jalvelio.ui.tasks;

/**
 * An interface to construct {@link TaskLogModel} objects.
 */
public interface TaskLogModelFactory {
    /**
     * Supplies TaskLogModel instances. How they are created is left to implementations.
     */
    TaskLogModel create();
}
