package com.jalvelio.service;

/**
 * How a task ended, as reported in notifications.
 */
public enum TaskStatus {
    /** The task completed without problems. */
    COMPLETE,
    /** The task completed with warnings. */
    WARNINGS,
    /** The task failed. */
    FAILED
}
