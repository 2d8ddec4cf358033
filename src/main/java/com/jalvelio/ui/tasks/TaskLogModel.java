/*
 * Declares a task log model that loads a task's log entries by id and accepts JList views through
 * addView; its setters return the model so they can be chained before load.
 */
package com.jalvelio.ui.tasks;

import com.jalvelio.dto.tasks.TaskLogEntry;
import com.jalvelio.dto.tasks.TaskLogLevel;

import java.util.List;

import javax.swing.JList;

/**
 * An interface to define operations of models of task logs.
 */
public interface TaskLogModel extends TaskLogViewerBuilder.Model {
    void load(final String taskId, final Runnable afterLoading);

    TaskLogModel whenLoadingFailed(final Runnable whenLoadingFails);

    TaskLogModel setTaskLogLevel(final TaskLogLevel logLevel);

    TaskLogModel clearViewBeforeLoad();

    boolean hasLogEntries();

    @Override
    void addView(JList<TaskLogModelEntry> taskLogView);

    void loadLogEntries(final List<TaskLogEntry> taskLogEntries);
}
