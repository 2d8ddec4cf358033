package com.jalvelio.messages;

import com.jalvelio.common.message.TaskCancellation;
import com.jalvelio.common.message.TaskCompletion;
import com.jalvelio.common.message.TaskFailure;

/**
 * Receives the messages and the outcome of one task run (event log, tray, e-mail ...). Every
 * method has a default that ignores the call, so a messenger overrides only what it reports.
 * Closed once when the task ends.
 */
public interface TaskMessenger extends AutoCloseable {

    default void setAccountInfo(String group, String name) {
        // not reported by default
    }

    /**
     * A message of the task: its level, event, string resource key and the key's format arguments.
     */
    default void setMessage(TaskLevelId level, TaskEventId eventId, String key, String... arguments) {
        // not reported by default
    }

    default void completed(TaskCompletion completion) {
        // not reported by default
    }

    default void cancelled(TaskCancellation cancellation) {
        // not reported by default
    }

    default void failed(TaskFailure failure) {
        // not reported by default
    }

    /**
     * This is declared without throws, so try-with-resources over a messenger needs no handler for
     * a checked exception.
     */
    @Override
    default void close() {
        // nothing to release by default
    }
}
