/*
 * Immutable result of a scan analysis task. Its four final fields are filled only through the
 * Jackson creator constructor and are exposed through getters, and visitors reach it through
 * accept.
 */
package com.jalvelio.dto.tasks;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Success result of a scan analysis task: warning and error counts, a status and whether any issues were found.
 */
public class ScanAnalysisSuccess extends TaskSuccessResult {

    private final long warningCount;
    private final long errorCount;
    private final String status;
    private final boolean issuesFound;

    /**
     * The creator properties are not marked required. Under default Jackson settings, a missing
     * warningCount or errorCount becomes 0, a missing issuesFound becomes false, and a missing
     * status becomes null.
     */
    @JsonCreator
    public ScanAnalysisSuccess(@JsonProperty("warningCount") long warningCount, @JsonProperty("errorCount") long errorCount, @JsonProperty("status") String status, @JsonProperty("issuesFound") boolean issuesFound) {
        this.warningCount = warningCount;
        this.errorCount = errorCount;
        this.status = status;
        this.issuesFound = issuesFound;
    }

    public long getWarningCount() {
        return warningCount;
    }

    public long getErrorCount() {
        return errorCount;
    }

    public String getStatus() {
        return status;
    }

    public boolean isIssuesFound() {
        return issuesFound;
    }

    @Override
    public void accept(TaskSuccessResultVisitor visitor) {
        visitor.visit(this);
    }
}
