/*
 * Report of a restore run mapped by Jackson, made of plain getters and setters. Only the info list
 * has logic: it is created on first read.
 */
package com.jalvelio.cloud;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Jackson-mapped report for a restore run.
 */
public class RestoreAnalysis implements Analysis {

    /**
     * AnalysisType, RestoreType and Message are marked required for Jackson; the other properties
     * are optional and stay 0 when absent.
     */
    @JsonProperty(value = "AnalysisType", required = true)
    private int analysisType;

    @JsonProperty(value = "RestoreType", required = true)
    private int restoreType;

    /**
     * Starts as an empty string, so a report built in code has a message before setMessage is
     * called.
     */
    @JsonProperty(value = "Message", required = true)
    private String message = "";

    @JsonProperty("RestoreDuration")
    private long restoreDuration;

    @JsonProperty("RestoredCount")
    private long restoredCount;

    @JsonProperty("RestoredSize")
    private long restoredSize;

    /**
     * Stored as given; nothing here derives it from restoredSize and restoreDuration.
     */
    @JsonProperty("BytesPerSecond")
    private long bytesPerSecond;

    /**
     * This has no setter, so Jackson fills it through the annotated field. It stays null until
     * Jackson sets it or getInfoList() is first called.
     */
    @JsonProperty("AnalysisInfo")
    private List<AnalysisInfo> infoList;

    public int getAnalysisType() {
        return analysisType;
    }

    public void setAnalysisType(int analysisType) {
        this.analysisType = analysisType;
    }

    public int getRestoreType() {
        return restoreType;
    }

    public void setRestoreType(int restoreType) {
        this.restoreType = restoreType;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getRestoreDuration() {
        return restoreDuration;
    }

    public void setRestoreDuration(long restoreDuration) {
        this.restoreDuration = restoreDuration;
    }

    public long getRestoredCount() {
        return restoredCount;
    }

    public void setRestoredCount(long restoredCount) {
        this.restoredCount = restoredCount;
    }

    public long getRestoredSize() {
        return restoredSize;
    }

    public void setRestoredSize(long restoredSize) {
        this.restoredSize = restoredSize;
    }

    public long getBytesPerSecond() {
        return bytesPerSecond;
    }

    public void setBytesPerSecond(long bytesPerSecond) {
        this.bytesPerSecond = bytesPerSecond;
    }

    /**
     * Creates and keeps an empty list on first call, so callers may add to the returned list.
     */
    public List<AnalysisInfo> getInfoList() {
        // Created only when absent, so repeated calls return the same list and any entries added
        // to it are kept.
        if (infoList == null) {
            infoList = new ArrayList<>();
        }
        return infoList;
    }
}
