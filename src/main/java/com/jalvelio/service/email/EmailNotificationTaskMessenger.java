/*
 * Collects the events of one task and sends a single notification email when the messenger is
 * closed. setMessage must be called at least once before close, because its level sets the status
 * and its event decides whether sending is skipped. completed may supply the result and issues; if
 * it is never called, the mail goes out with no result and no issues.
 */
package com.jalvelio.service.email;

import com.jalvelio.common.message.TaskCompletion;
import com.jalvelio.dto.email.NotificationType;
import com.jalvelio.dto.tasks.TaskSuccessResult;
import com.jalvelio.messages.TaskEventId;
import com.jalvelio.messages.TaskLevelId;
import com.jalvelio.messages.TaskMessenger;
import com.jalvelio.service.TaskStatus;
import com.google.common.base.Preconditions;

import java.util.Collections;

public class EmailNotificationTaskMessenger implements TaskMessenger {

    private final EmailNotificationSender emailNotificationSender;
    private final NotificationType notificationType;
    private final EmailSendStatus statusMsg;

    private String group;
    private String accountName;
    private boolean doNotSend = false;

    private TaskStatus status;
    private TaskCompletion completion;

    EmailNotificationTaskMessenger(EmailNotificationSender emailNotificationSender,
                                          NotificationType notificationType, String group,
                                          String accountName, EmailSendStatus statusMsg) {
        this.emailNotificationSender = emailNotificationSender;
        this.notificationType = notificationType;
        this.group = group;
        this.accountName = accountName;
        this.statusMsg = statusMsg;
    }

    @Override
    public void setAccountInfo(String group, String name) {
        this.group = group;
        this.accountName = name;
    }

    /**
     * Each call overwrites both fields, so only the latest event counts: a skipped-backup event
     * followed by any other event turns sending back on.
     */
    @Override
    public void setMessage(TaskLevelId level, TaskEventId eventId, String key, String... arguments) {
        doNotSend = (eventId == TaskEventId.EVENT_BACKUP_SKIPPED);
        status = mapLevelToStatus(level);
    }

    @Override
    public void completed(TaskCompletion completion) {
        this.completion = completion;
    }

    /**
     * A skipped task returns before the status check and before any send-status update. sent is
     * reported after sendMail returns, which it also does when the send itself failed, because
     * sendMail logs such failures; an exception thrown from sendMail leaves the send status at
     * sending.
     */
    @Override
    public void close() {
        if (doNotSend) {
            return;
        }
        Preconditions.checkState(status != null, "status must be set");
        statusMsg.sending();
        // Without a completion, the result is null and the issue list is empty; with one, its
        // result is cast to TaskSuccessResult.
        emailNotificationSender.sendMail(notificationType, status, group, accountName,
                completion == null ? null :
                        (TaskSuccessResult)completion.getResult(),
                completion == null ? Collections.emptyList() : completion.getIssues());
        statusMsg.sent();
    }

    /**
     * Any level other than INFO, WARNING or ERROR throws, so setMessage fails on it before the
     * status changes.
     */
    private TaskStatus mapLevelToStatus(TaskLevelId level) {
        switch (level) {
            case INFO:
                return TaskStatus.COMPLETE;
            case WARNING:
                return TaskStatus.WARNINGS;
            case ERROR:
                return TaskStatus.FAILED;
            default:
                throw new IllegalStateException("unknown level " + level);
        }
    }
}
