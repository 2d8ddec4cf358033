package com.jalvelio.ui.backup.setup;

import com.jalvelio.ui.tasks.TasksController;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class BackupSetupConfig {

	/**
	 * Creates the callback that controls backup monitor activation/visibility.
	 * @param tasksController the controller that defines how the tasks UI should behave upon
	 * activation/visibility changes.
	 */
	@Bean
    BackupSetupEventCallback backupSetupEventCallback(TasksController tasksController){
        // The method reference fits because the callback has a single method taking the task id;
        // activate is handed each id a manual backup was started with.
        return tasksController::activate;
    }
}
