/*
 * Builds a page-level progress view controller for a task registration name and the
 * RemoteTaskStarter that launches that task.
 */
package com.jalvelio.ui.progress;

import com.jalvelio.dto.tasks.TaskStatusValue;
import com.jalvelio.dto.tasks.TaskSuccessResult;

public interface GenericTaskProgressViewControllerCreator {
    <Progress extends TaskStatusValue, Success extends TaskSuccessResult, TaskData>
    GenericTaskProgressViewController<Progress, Success, TaskData>
    createPageController(String taskRegistrationName, RemoteTaskStarter<TaskData> taskStarter);
}
