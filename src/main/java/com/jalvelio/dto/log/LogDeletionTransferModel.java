/*
 * Request body giving an age threshold in days, which validation limits to MINIMUM through
 * MAXIMUM, that is 1 to 3640.
 */
package com.jalvelio.dto.log;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class LogDeletionTransferModel {

    public static final int MINIMUM = 1;
    public static final int MAXIMUM = 3640;

    @Min(MINIMUM)
    @Max(MAXIMUM)
    private final int olderThanDays;

    @JsonCreator
    public LogDeletionTransferModel(
            @JsonProperty("olderThanDays") int olderThanDays
    ) {
        this.olderThanDays = olderThanDays;
    }

    public int getOlderThanDays() {
        return olderThanDays;
    }
}
