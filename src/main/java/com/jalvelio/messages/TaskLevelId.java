package com.jalvelio.messages;

/**
 * Severity of a task message, as written to the event log and shown in the tray.
 */
public enum TaskLevelId {
    INFO,
    WARNING,
    /**
     * In the tray only ERROR shows as error; WARNING shows as info.
     */
    ERROR
}
