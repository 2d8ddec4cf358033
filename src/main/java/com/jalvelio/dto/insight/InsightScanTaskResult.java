package com.jalvelio.dto.insight;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

/**
 * DTO for the result of an Insight scan task.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class InsightScanTaskResult {

    //--- fields

    private final String status;
    /**
     * Primitive long, so a missing "timeElapsedMilli" in the JSON reads as 0; the required flag is
     * only on status.
     */
    private final long timeElapsedMilli;
    /**
     * Boxed so that null can mean the count is not yet known; with NON_EMPTY a null count is left
     * out of the JSON.
     */
    private final Long scanCount;

    //--- constructors

    /**
     * Constructor.
     * @param status the status
     * @param timeElapsedMilli the time elapsed in milliseconds since the scan started
     * @param scanCount optional number of scan items
     */
    @JsonCreator
    public InsightScanTaskResult(
            @JsonProperty(value = "status", required = true) String status,
            @JsonProperty("timeElapsedMilli") long timeElapsedMilli,
            @JsonProperty("scanCount") Long scanCount
    ) {
        this.status = status;
        this.timeElapsedMilli = timeElapsedMilli;
        this.scanCount = scanCount;
    }

    //--- getters/setters

    /**
     * The status.
     * @return the status.
     */
    public String getStatus() {
        return status;
    }

    /**
     * The time elapsed in milliseconds since the scan started
     * @return the time elapsed in milliseconds since it started
     */
    public long getTimeElapsedMilli() {
        return timeElapsedMilli;
    }

    /**
     * Returns the number of items in the scan.
     * @return a number of items in the scan. Empty indicates that the number of items is currently not known.
     */
    public Optional<Long> getScanCount() {
        // Wraps the nullable field so callers never see null; null becomes Optional.empty().
        return Optional.ofNullable(scanCount);
    }
}
