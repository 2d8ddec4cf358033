/*
 * Bundles the result of an archiving run: its issues, per-mount progress and success counts. The
 * lists are stored and returned as passed in, with no copy.
 */
package com.jalvelio.service.stubs;

import com.jalvelio.common.issue.Issue;
import com.jalvelio.dto.tasks.ArchivingSuccess;

import java.util.List;

class ArchivingSummary {

    private final List<Issue> issues;
    private final List<ProgressTracker.Mount> mounts;
    private final ArchivingSuccess success;

    ArchivingSummary(
            final List<Issue> issues,
            final List<ProgressTracker.Mount> mounts,
            final ArchivingSuccess success
    ) {
        this.issues = issues;
        this.mounts = mounts;
        this.success = success;
    }

    /**
     * Both flags read counts from success, which must be non-null; a count of zero gives false.
     */
    boolean warningsEncountered() {
        return this.success.getWarningCount() > 0;
    }

    boolean errorsEncountered() {
        return this.success.getErrorCount() > 0;
    }

    public List<Issue> getIssues() {
        return this.issues;
    }

    public List<ProgressTracker.Mount> getMounts() {
        return this.mounts;
    }

    public ArchivingSuccess getSuccess() {
        return this.success;
    }

}
