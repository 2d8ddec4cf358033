package com.jalvelio.messages;

/**
 * How a task was started: by the user, or by the schedule.
 */
public enum TaskInvocationType {
    MANUAL,
    SCHEDULE
}
