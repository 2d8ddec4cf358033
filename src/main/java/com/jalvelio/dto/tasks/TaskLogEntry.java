/*
 * Holds one task log line, a level plus message text, built through create or filled by setters
 * when read from JSON. The message getter maps null to empty, and equals, hashCode and toString
 * all go through it, so an entry with a null message equals one whose message is "".
 */
package com.jalvelio.dto.tasks;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

/**
 * One line of a task log: its level and its message.
 */
public class TaskLogEntry {
    @JsonProperty(required = true)
    private TaskLogLevel level;

    private String message;

    /**
     * Creates an entry with the given level and message.
     */
    public static TaskLogEntry create(TaskLogLevel level, String message) {
        TaskLogEntry entry = new TaskLogEntry();
        // checkNotNull throws NullPointerException with the text "level" when level is null, while
        // the message is not checked and may stay null.
        entry.setLevel(Preconditions.checkNotNull(level, "level"));
        entry.setMessage(message);
        return entry;
    }

    public TaskLogLevel getLevel() {
        return level;
    }

    public void setLevel(TaskLogLevel level) {
        this.level = level;
    }

    /**
     * A missing message reads as "", so callers and equals never see null.
     */
    public String getMessage() {
        if (message == null) {
            return "";
        }
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TaskLogEntry that = (TaskLogEntry) o;

        // Levels are enum constants, so an identity comparison is enough and also handles null.
        if (level != that.level) return false;
        return getMessage().equals(that.getMessage());
    }

    @Override
    public int hashCode() {
        int result = level != null ? level.hashCode() : 0;
        result = 31 * result + getMessage().hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "TaskLogEntry{" +
                "level=" + level +
                ", message='" + getMessage() + '\'' +
                '}';
    }
}
