package com.jalvelio.dto.tasks;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.Arrays;

/**
 * Success result holding the generated selection report. The content is required when reading
 * JSON (Jackson writes the bytes as Base64).
 */
public class SelectionReportTaskSuccess extends TaskSuccessResult {

    /**
     * A missing content fails the read; a null set in code is kept and equals another null.
     */
    @JsonProperty(required = true)
    private byte[] content;

    @Override
    public void accept(TaskSuccessResultVisitor visitor) {
        visitor.visit(this);
    }

    /**
     * The array is shared, not copied; callers must not change it.
     */
    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    /**
     * The time the report was made, which is the time its task started. Derived from started, so
     * kept out of JSON.
     */
    @JsonIgnore
    public Instant getReportTime() {
        // started is taken as milliseconds since the epoch, e.g. 1500 gives an instant 1.5 seconds
        // after it.
        return Instant.ofEpochMilli(getStarted());
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) return false;

        SelectionReportTaskSuccess that = (SelectionReportTaskSuccess) o;

        // Arrays.equals compares contents; equals on arrays themselves would only compare
        // identity.
        return Arrays.equals(content, that.content);
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode hashes contents, matching equals.
        return 31 * super.hashCode() + Arrays.hashCode(content);
    }
}
