/*
 * Carries a task outcome: warning and error flags, an untyped result and a list of issues. The
 * values are stored as passed, and the flags are not derived from the issues, so hasErrors need
 * not match the levels in getIssues.
 */
package com.jalvelio.common.message;

import com.jalvelio.common.issue.Issue;

import java.util.List;

public class TaskCompletion {

    private final boolean warningsEncountered;
    private final boolean errorsEncountered;

    private final Object result;

    private final List<Issue> issues;


    public TaskCompletion( boolean warningsEncountered, boolean errorsEncountered, Object result, List<Issue> issues ) {
        this.warningsEncountered = warningsEncountered;
        this.errorsEncountered = errorsEncountered;
        this.result = result;
        this.issues = issues;
    }


    public boolean hasWarnings() {
        return warningsEncountered;
    }


    public boolean hasErrors() {
        return errorsEncountered;
    }


    public Object getResult() {
        return result;
    }


    public List<Issue> getIssues() {
        // Returns the list passed to the constructor, so later changes to it show through here.
        return issues;
    }
}
