/*
 * Immutable pair of version bounds read from the agent's JSON. Both fields are required, and the
 * constructor rejects a min above max, so every instance holds min <= max.
 */
package com.jalvelio.service.insight.index.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

/**
 * Range of query schema versions the data store agent can run; both bounds are inclusive.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SupportedVersionModel {

    private final int min;
    private final int max;

    @JsonCreator
    public SupportedVersionModel(@JsonProperty(value = "min", required = true) int min,
                                 @JsonProperty(value = "max", required = true) int max) {
        // Equal bounds are allowed: min 3 with max 3 admits only version 3. Min 4 with max 3
        // throws IllegalArgumentException, which fails the JSON read.
        Preconditions.checkArgument(min <= max, "min %s is greater than max %s", min, max);
        this.min = min;
        this.max = max;
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }

    @Override
    public String toString() {
        return "SupportedVersionModel{" +
                "min=" + min +
                ", max=" + max +
                '}';
    }
}
