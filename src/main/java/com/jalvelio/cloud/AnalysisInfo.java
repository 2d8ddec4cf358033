package com.jalvelio.cloud;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One summary row of an analysis report: a message, its level (1 for warnings and skipped
 * items, 2 for errors) and how many times it occurred.
 */
public class AnalysisInfo {

    @JsonProperty(value = "Level", required = true)
    private int level;

    /**
     * Empty rather than null for an object made with the no-argument constructor, until a value is
     * set.
     */
    @JsonProperty(value = "Message", required = true)
    private String message = "";

    @JsonProperty(value = "Count", required = true)
    private long count;

    /**
     * Needed by Jackson, which creates the object first and then fills in the fields.
     */
    public AnalysisInfo() {
    }

    public AnalysisInfo(int level, String message, long count) {
        this.level = level;
        this.message = message;
        this.count = count;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }
}
