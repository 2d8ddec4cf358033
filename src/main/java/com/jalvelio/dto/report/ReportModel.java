package com.jalvelio.dto.report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.time.Instant;
import java.util.Objects;

/**
 * Request for a selection report: the backup it is about, and whether it is made from the live
 * selection (true) or from the selection stored with that backup (false).
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class ReportModel {

    private final Instant backupDate;
    private final boolean liveReport;

    @JsonCreator
    public ReportModel(
            @JsonProperty(value = "backupDate", required = true) Instant backupDate,
            @JsonProperty("liveReport") boolean liveReport
    ) {
        // required = true only rejects a missing property. This check also rejects an explicit
        // JSON null.
        this.backupDate = Preconditions.checkNotNull(backupDate);
        // An absent liveReport reads as false, meaning the report is made from the selection
        // stored with the backup.
        this.liveReport = liveReport;
    }

    public Instant getBackupDate() {
        return backupDate;
    }

    public boolean isLiveReport() {
        return liveReport;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ReportModel that = (ReportModel) o;
        // Instant equality compares seconds and nanoseconds, so two instants must match to the
        // nanosecond.
        return liveReport == that.liveReport && backupDate.equals(that.backupDate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(backupDate, liveReport);
    }

    @Override
    public String toString() {
        return "ReportModel{backupDate=" + backupDate + ", liveReport=" + liveReport + '}';
    }
}
