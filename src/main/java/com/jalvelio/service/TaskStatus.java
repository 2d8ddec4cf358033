package com.jalvelio.service;

/**
 * How a task ended, as reported in notifications. The ids rank the outcomes by severity on the
 * same scale as NotifyStrategy's ids, so a notification is sent when the status id is at least
 * the strategy's id.
 */
public enum TaskStatus {
    /** The task completed without problems. */
    COMPLETE(0),
    /** The task completed with warnings. */
    WARNINGS(1),
    /** The task failed. */
    FAILED(2);

    /**
     * Keep the ids rising with severity. With strategy id 1, WARNINGS (1) and FAILED (2) notify,
     * but COMPLETE (0) does not.
     */
    private final int id;

    TaskStatus(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
