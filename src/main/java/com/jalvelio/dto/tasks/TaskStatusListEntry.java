/*
 * Pairs a task id with its TaskStatus in the task status list. equals and hashCode use both fields
 * and accept null in either, so entries can be compared or put in hash sets whatever was read.
 */
package com.jalvelio.dto.tasks;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * One known task: its id and its current status.
 */
public class TaskStatusListEntry {
    @JsonProperty(required = true)
    private String id;

    @JsonProperty(required = true)
    private TaskStatus taskStatus;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public TaskStatus getTaskStatus() {
        return taskStatus;
    }

    public void setTaskStatus(TaskStatus taskStatus) {
        this.taskStatus = taskStatus;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TaskStatusListEntry that = (TaskStatusListEntry) o;

        // Objects.equals returns true when both ids are null, so two entries without ids compare
        // equal if their statuses do.
        if (!Objects.equals(id, that.id)) return false;
        return Objects.equals(taskStatus, that.taskStatus);
    }

    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (taskStatus != null ? taskStatus.hashCode() : 0);
        return result;
    }
}
