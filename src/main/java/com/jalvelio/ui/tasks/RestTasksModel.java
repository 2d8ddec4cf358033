/*
 * Fetches the task status list from the REST "tasks" resource and turns it into TaskEvent objects
 * for the tasks controller; the pause between polls comes from the base class's delay.
 */
package com.jalvelio.ui.tasks;

import com.jalvelio.dto.tasks.TaskStatusList;
import com.jalvelio.dto.tasks.TaskStatusListEntry;
import com.jalvelio.ui.RestService;
import com.jalvelio.ui.UiPreconditions;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class RestTasksModel extends AbstractTasksModel {
    /**
     * The base class is built through its no-argument constructor with its own UiPreconditions, so
     * this injected one is used only by getTasks.
     */
    private final UiPreconditions preconditions;
    private final RestService restService;

    @Autowired
    RestTasksModel(UiPreconditions preconditions, RestService restService) {
        this.preconditions = preconditions;
        this.restService = restService;
    }

    @Override
    public TaskEvent[] getTasks() {
        // The background-thread check comes before the REST call.
        preconditions.checkBackgroundThread();
        List<TaskStatusListEntry> taskStatusList = restService.getForObject("tasks", TaskStatusList.class).getTasks();
        List<TaskEvent> events = new ArrayList<>(taskStatusList.size());
        for (TaskStatusListEntry entry : taskStatusList) {
            // Only ACTIVE and COMPLETED statuses produce events and list order is kept; for
            // statuses ACTIVE, some other type, COMPLETED the result holds two events.
            switch (entry.getTaskStatus().getType()) {
            case ACTIVE:
                events.add(new TaskActivationEvent(entry.getId()));
                break;
            case COMPLETED:
                events.add(new TaskCompletionEvent(entry.getId()));
            }
        }

        return events.toArray(new TaskEvent[events.size()]);
    }
}
