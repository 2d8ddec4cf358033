/*
 * Contract for a runnable unit of work: execute runs it and returns its result, cancelTask
 * requests cancellation with a source, and getTaskStatus reports its progress.
 */
package com.jalvelio.service.tasks;

import com.jalvelio.common.CancellationSource;
import com.jalvelio.dto.tasks.TaskResult;
import com.jalvelio.dto.tasks.TaskStatus;

public interface Task {

    void cancelTask(CancellationSource cancellationSource);
    TaskResult execute();

    TaskStatus getTaskStatus();
}
