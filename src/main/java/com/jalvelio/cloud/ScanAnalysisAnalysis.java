package com.jalvelio.cloud;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Jackson-mapped report for a scan analysis run; it carries the schema version of the scan data.
 */
public class ScanAnalysisAnalysis implements Analysis {

    /**
     * The type code is kept as a raw int; no mapping to names happens here.
     */
    @JsonProperty(value = "AnalysisType", required = true)
    private int analysisType;

    /**
     * Starts empty, so a missing Message reads as "" and not null.
     */
    @JsonProperty(value = "Message", required = true)
    private String message = "";

    @JsonProperty("Duration")
    private long duration;

    /**
     * Stays 0 when the JSON has no SchemaVersion, so a 0 cannot tell a missing version from a sent
     * one.
     */
    @JsonProperty("SchemaVersion")
    private int schemaVersion;

    /**
     * Null until the JSON supplies it or getInfoList creates it.
     */
    @JsonProperty("AnalysisInfo")
    private List<AnalysisInfo> infoList;

    public int getAnalysisType() {
        return analysisType;
    }

    public void setAnalysisType(int analysisType) {
        this.analysisType = analysisType;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public int getSchemaVersion() {
        return schemaVersion;
    }

    public void setSchemaVersion(int schemaVersion) {
        this.schemaVersion = schemaVersion;
    }

    /**
     * Creates and keeps an empty list on first call, so callers may add to the returned list.
     */
    public List<AnalysisInfo> getInfoList() {
        if (infoList == null) {
            infoList = new ArrayList<>();
        }
        return infoList;
    }
}
