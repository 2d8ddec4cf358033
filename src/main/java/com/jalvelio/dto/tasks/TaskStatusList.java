package com.jalvelio.dto.tasks;

import java.util.ArrayList;
import java.util.List;

/**
 * The status of every task the service knows about.
 */
public class TaskStatusList {
    private List<TaskStatusListEntry> tasks;

    /**
     * Created lazily, so the list is never null and an absent property reads as empty.
     */
    public List<TaskStatusListEntry> getTasks() {
        if (tasks == null) {
            tasks = new ArrayList<>();
        }
        return tasks;
    }

    /**
     * null is accepted; getTasks then replaces it with an empty list.
     */
    public void setTasks(List<TaskStatusListEntry> tasks) {
        this.tasks = tasks;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TaskStatusList that = (TaskStatusList) o;

        // List equality is ordered, so the same tasks in another order are unequal.
        return getTasks().equals(that.getTasks());
    }

    @Override
    public int hashCode() {
        // Getter used, so null and empty lists hash the same.
        return getTasks().hashCode();
    }
}
