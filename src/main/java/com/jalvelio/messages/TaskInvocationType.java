package com.jalvelio.messages;

import com.jalvelio.common.StringResource;

import java.util.Date;

/**
 * How a task was started: by the user, or by the schedule. Each constant names the string
 * resource of its start message, which takes the task name and the start time.
 */
public enum TaskInvocationType {
    MANUAL("manual.task.0.started.on.1"),
    SCHEDULE("scheduled.task.0.started.on.1");

    private final String startedMessageKey;

    TaskInvocationType(String startedMessageKey) {
        this.startedMessageKey = startedMessageKey;
    }

    /**
     * Formats the start message for a task, e.g. "Backup started manually on 12/03/24 10:15".
     */
    public String getStartedMessage(StringResource strRes, String taskName, long startTimeInMillis) {
        // The time is passed as a Date, so the resource pattern decides how it is written. The
        // argument order matches the 0 and 1 in the keys.
        return strRes.format(startedMessageKey, taskName, new Date(startTimeInMillis));
    }
}
