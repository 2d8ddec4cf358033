/*
 * Holds the mutable data shown on the account result page: whether this was a reconnect, the user,
 * group and formatted limit, any task error, and an optional task log model. Nullable fields come
 * back wrapped in Optional.
 */
package com.jalvelio.ui.wizard.account;

import com.jalvelio.ui.tasks.TaskLogViewerBuilder;

import java.util.Optional;

public class AccountResultModel {
    private boolean reconnect;
    private String user;
    private String group;
    private String limit;
    private String accountTaskError;
    private TaskLogViewerBuilder.Model taskLogModel;

    boolean isReconnect() {
        return reconnect;
    }

    void setReconnect(boolean reconnect) {
        this.reconnect = reconnect;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    String getGroup() {
        return group;
    }

    void setGroup(String group) {
        this.group = group;
    }

    public String getLimit() {
        return limit;
    }

    public void setLimit(String limit) {
        this.limit = limit;
    }

    /**
     * A non-null error is what makes AccountResultPanelFactory.create build the error panel
     * instead of a success panel.
     */
    public void setAccountTaskError(String error) {
        this.accountTaskError = error;
    }

    public Optional<TaskLogViewerBuilder.Model> getTaskLogModel() {
        return Optional.ofNullable(taskLogModel);
    }

    public Optional<String> getAccountTaskError() {
        return Optional.ofNullable(accountTaskError);
    }

    public void setTaskLogModel(TaskLogViewerBuilder.Model taskLogModel) {
        this.taskLogModel = taskLogModel;
    }
}
