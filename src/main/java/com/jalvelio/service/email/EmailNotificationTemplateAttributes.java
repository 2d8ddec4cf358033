/*
 * Holds the values for one email notification as a mutable bean. Callers fill it through setters
 * and addAttachment, and readers get the values back through getters, with the status returned as
 * its enum constant name. Attachments build up in insertion order, one entry per addAttachment
 * call, each pairing an attachment type with a success flag.
 */
package com.jalvelio.service.email;

import com.jalvelio.common.issue.Issue;
import com.jalvelio.dto.email.AttachmentType;
import com.jalvelio.dto.tasks.TaskSuccessResult;
import com.jalvelio.service.TaskStatus;

import java.util.ArrayList;
import java.util.List;

public class EmailNotificationTemplateAttributes {
    /**
     * Final and created empty, so getAttachments never returns null. The getter hands out this
     * same list, so changes a caller makes to it show up here.
     */
    private final List<AttachmentAttributes> attachments = new ArrayList<>();

    private TaskStatus status;
    private String accountName;
    private String groupFull;
    private String groupShort;
    private String brand;
    private TaskSuccessResult result;
    private List<Issue> issues;


    public void setStatus(TaskStatus status) {
        this.status = status;
    }

    public void addAttachment(AttachmentType type, boolean succeeded) {
        this.attachments.add(new AttachmentAttributes(type, succeeded));
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public void setGroupFull(String groupFull) {
        this.groupFull = groupFull;
    }

    public void setGroupShort(String groupShort) {
        this.groupShort = groupShort;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public List<AttachmentAttributes> getAttachments() {
        return this.attachments;
    }

    public String getStatus() {
        // setStatus must be called first: while status is null, calling name() throws
        // NullPointerException.
        return this.status.name();
    }

    public String getAccountName() {
        return this.accountName;
    }

    public String getGroupFull() {
        return groupFull;
    }

    public String getGroupShort() {
        return groupShort;
    }

    public String getBrand() {
        return brand;
    }

    public TaskSuccessResult getResult() {
        return result;
    }

    public void setResult(TaskSuccessResult result) {
        this.result = result;
    }

    /**
     * @return list of issues
     */
    public List<Issue> getIssues()
    {
        // Stays null until setIssues is called; the list passed in is stored and returned as is.
        return issues;
    }

    /**
     * @param issues  list of issues
     */
    public void setIssues(List<Issue> issues) {
        this.issues = issues;
    }
}
