/*
 * Holds the state of one account task run: a fixed task id plus a changeable error message and
 * task-log model, both exposed as Optionals that are empty until set.
 */
package com.jalvelio.ui.wizard.account;

import com.jalvelio.ui.tasks.TaskLogViewerBuilder;

import java.util.Optional;

/**
 * Model for the account progress page. Records the task id and the error of an account task.
 */
class AccountProgressModel {
    private final String taskId;
    private String accountTaskError;
    private TaskLogViewerBuilder.Model taskLogModel;

    private AccountProgressModel(String taskId) {
        this.taskId = taskId;
    }

    /**
     * Clearing the error makes getAccountTaskError empty, which is how success is recorded.
     */
    public void setAccountTaskSuccess() {
        this.accountTaskError = null;
    }

    public void setAccountTaskError(String accountTaskError) {
        this.accountTaskError = accountTaskError;
    }

    public String getTaskId() {
        return taskId;
    }

    public Optional<String> getAccountTaskError() {
        return Optional.ofNullable(accountTaskError);
    }

    public void setTaskLogModel(TaskLogViewerBuilder.Model taskLogModel) {
        this.taskLogModel = taskLogModel;
    }

    public Optional<TaskLogViewerBuilder.Model> getTaskLogModel() {
        return Optional.ofNullable(taskLogModel);
    }

    /**
     * Returns a deferred factory: each create() call builds a new model with the same task id.
     */
    static Builder withTaskId(final String taskId) {
        return () -> {
            return new AccountProgressModel(taskId);
        };
    }

    interface Builder {
        AccountProgressModel create();
    }
}
