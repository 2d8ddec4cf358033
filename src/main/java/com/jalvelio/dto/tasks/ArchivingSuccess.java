/*
 * Holds the Jackson-mapped final result of an archiving task: stub count and total size, warning
 * and error counts, a status text, the options used and per-mount stats. The constructor turns a
 * null status into an empty string and null mounts into an empty list. That lets equals and
 * hashCode call methods on them directly, and options alone may stay null. accept passes the
 * result to a success visitor.
 */
package com.jalvelio.dto.tasks;

import com.jalvelio.dto.stubs.ArchivingMountStats;
import com.jalvelio.dto.stubs.ArchivingTaskOptionsModel;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Strings;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public class ArchivingSuccess extends TaskSuccessResult {
    @JsonProperty("stubCount")
    private final int stubCount;

    @JsonProperty("stubSize")
    private final long stubSize;

    @JsonProperty("warningCount")
    private final int warningCount;

    @JsonProperty("errorCount")
    private final int errorCount;

    @JsonProperty("status")
    private String status;

    @JsonProperty("options")
    private final ArchivingTaskOptionsModel options;

    @JsonProperty("mounts")
    private final List<ArchivingMountStats> mounts;

    /**
     * Absent numeric properties arrive as zero under Jackson's default handling of primitives.
     */
    @JsonCreator
    public ArchivingSuccess(@JsonProperty("stubCount") int stubCount,
                            @JsonProperty("stubSize") long stubSize,
                            @JsonProperty("warningCount") int warningCount,
                            @JsonProperty("errorCount") int errorCount,
                            @JsonProperty("status") String status,
                            @JsonProperty("options") ArchivingTaskOptionsModel options,
                            @JsonProperty("mounts") List<ArchivingMountStats> mounts) {
        this.stubCount = stubCount;
        this.stubSize = stubSize;
        this.warningCount = warningCount;
        this.errorCount = errorCount;
        // Guava's nullToEmpty turns null into "", so getStatus never returns null.
        this.status = Strings.nullToEmpty(status);
        this.options = options;
        // A non-null mounts list is kept as passed, not copied; null becomes an immutable empty
        // list.
        this.mounts = Optional.ofNullable(mounts).orElseGet(Collections::emptyList);
    }

    public int getStubCount() {
        return stubCount;
    }

    public long getStubSize() {
        return stubSize;
    }

    public int getWarningCount() {
        return warningCount;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public String getStatus() {
        return status;
    }

    public ArchivingTaskOptionsModel getOptions() {
        return options;
    }

    public List<ArchivingMountStats> getMounts() {
        return mounts;
    }

    @Override
    public void accept(TaskSuccessResultVisitor visitor) {
        // Overload resolution picks the visit taking ArchivingSuccess.
        visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        ArchivingSuccess that = (ArchivingSuccess) o;

        // The primitive counts are compared with == before the non-null status and mounts are
        // compared through equals.
        if (stubCount != that.stubCount) return false;
        if (stubSize != that.stubSize) return false;
        if (warningCount != that.warningCount) return false;
        if (errorCount != that.errorCount) return false;
        if (!status.equals(that.status)) return false;
        // options is not defaulted, so a null options is compared null-safely here and in
        // hashCode.
        if (!Objects.equals(options, that.options)) return false;
        return mounts.equals(that.mounts);
    }

    @Override
    public int hashCode() {
        // Starting from the superclass hash keeps hashCode in step with the super.equals check.
        int result = super.hashCode();
        result = 31 * result + stubCount;
        // Folds the 64-bit size into 32 bits by XORing its high and low halves, as Long.hashCode
        // does. For example, stubSize 1L << 32 gives 1 after the cast.
        result = 31 * result + (int) (stubSize ^ (stubSize >>> 32));
        result = 31 * result + warningCount;
        result = 31 * result + errorCount;
        result = 31 * result + status.hashCode();
        result = 31 * result + Objects.hashCode(options);
        result = 31 * result + mounts.hashCode();
        return result;
    }
}
