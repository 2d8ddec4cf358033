package com.jalvelio.dto.tasks;

/**
 * Where a task is in its life cycle: waiting to run, running, or finished (with success or error).
 */
public enum TaskStatusType {
    /**
     * Declared in life-cycle order, so ordinals follow a task's progress.
     */
    QUEUED,
    ACTIVE,
    COMPLETED
}
