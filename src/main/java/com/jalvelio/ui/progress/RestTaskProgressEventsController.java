/*
 * Spring component that passes the injected RestTaskProgressEventsModel to
 * TaskProgressEventsController, typed for REST task status values and results; all event handling
 * is inherited.
 */
package com.jalvelio.ui.progress;

import com.jalvelio.dto.tasks.TaskResult;
import com.jalvelio.dto.tasks.TaskStatusValue;
import com.jalvelio.ui.events.TaskProgressEventsController;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Task progress events controller for REST task status and result events.
 */
@Component
public class RestTaskProgressEventsController extends TaskProgressEventsController<TaskStatusValue, TaskResult> {

    @Autowired
    public RestTaskProgressEventsController(RestTaskProgressEventsModel model) {
        super(model);
    }
}
