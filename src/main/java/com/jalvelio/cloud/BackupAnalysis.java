/*
 * Jackson-mapped result of a backup analysis. Fields bind to the PascalCase JSON properties named
 * in the annotations, and the getters and setters expose them to code that builds or reads an
 * Analysis. Sizes, limits and duration are longs, while the analysis and backup types are plain
 * int codes.
 */
package com.jalvelio.cloud;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class BackupAnalysis implements Analysis {

    @JsonProperty(value = "AnalysisType", required = true)
    private int analysisType;

    @JsonProperty(value = "BackupType", required = true)
    private int backupType;

    /**
     * Starts as the empty string, so getMessage returns non-null until a setter call replaces it.
     */
    @JsonProperty(value = "Message", required = true)
    private String message = "";

    /**
     * Unlike most fields here, BackupDuration carries no required flag.
     */
    @JsonProperty("BackupDuration")
    private long duration;

    @JsonProperty(value = "SelectedSize", required = true)
    private long selectedSize;

    /**
     * Stored as an int, though getSelectedFiles widens it to long; the setter still accepts only
     * an int.
     */
    @JsonProperty(value = "SelectedCount", required = true)
    private int selectedFiles;

    @JsonProperty(value = "TransferSize", required = true)
    private long transferSize;

    @JsonProperty(value = "SoftLimit", required = true)
    private long softLimit;

    @JsonProperty(value = "HardLimit", required = true)
    private long hardLimit;

    /**
     * Stays null when the JSON has no AnalysisInfo; getInfoList replaces null with an empty list.
     */
    @JsonProperty("AnalysisInfo")
    private List<AnalysisInfo> infoList;

    public int getAnalysisType() {
        return analysisType;
    }

    public void setAnalysisType(int analysisType) {
        this.analysisType = analysisType;
    }

    public int getBackupType() {
        return backupType;
    }

    public void setBackupType(int backupType) {
        this.backupType = backupType;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getSelectedFiles() {
        return selectedFiles;
    }

    public void setSelectedFiles(int selectedFiles) {
        this.selectedFiles = selectedFiles;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getSelectedSize() {
        return selectedSize;
    }

    public void setSelectedSize(long selectedSize) {
        this.selectedSize = selectedSize;
    }

    public long getTransferSize() {
        return transferSize;
    }

    public void setTransferSize(long transferSize) {
        this.transferSize = transferSize;
    }

    public long getSoftLimit() {
        return softLimit;
    }

    public void setSoftLimit(long softLimit) {
        this.softLimit = softLimit;
    }

    public long getHardLimit() {
        return hardLimit;
    }

    public void setHardLimit(long hardLimit) {
        this.hardLimit = hardLimit;
    }

    /**
     * On the first call with a null list, creates and stores an empty ArrayList, so later calls
     * return that same mutable list and items a caller adds stay in this object.
     */
    public List<AnalysisInfo> getInfoList() {
        if (infoList == null) {
            infoList = new ArrayList<>();
        }
        return infoList;
    }

}
