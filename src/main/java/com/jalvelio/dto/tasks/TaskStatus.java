package com.jalvelio.dto.tasks;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * The state of a task and, while it is active, its progress value. A queued task has no value.
 */
public class TaskStatus {
    /**
     * Required when reading JSON; read and written by the enum constant name.
     */
    @JsonProperty(required = true)
    private TaskStatusType type;

    private TaskStatusValue value;

    public TaskStatusType getType() {
        return type;
    }

    public void setType(TaskStatusType type) {
        this.type = type;
    }

    /**
     * @return the progress of an active task; null while the task is queued
     */
    public TaskStatusValue getValue() {
        return value;
    }

    public void setValue(TaskStatusValue value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TaskStatus that = (TaskStatus) o;

        // Enum constants are singletons, so identity comparison is enough.
        if (type != that.type) return false;
        // value is null for a queued task, so it is compared null-safely.
        return Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        int result = type != null ? type.hashCode() : 0;
        // A null value contributes 0, as in equals.
        result = 31 * result + (value != null ? value.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "TaskStatus{" +
                "type=" + type +
                ", value=" + value +
                '}';
    }
}
