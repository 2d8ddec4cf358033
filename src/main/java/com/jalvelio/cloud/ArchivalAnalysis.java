/*
 * A Jackson-mapped archival report that AnalysisManager fills and submits. It carries an outcome
 * code, a message, a duration, stub totals and a lazily created list of AnalysisInfo entries.
 */
package com.jalvelio.cloud;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class ArchivalAnalysis implements Analysis
{
    @JsonProperty(value = "AnalysisType", required = true)
    private int analysisType;

    @JsonProperty(value = "Message", required = true)
    private String message = "";

    @JsonProperty("Duration")
    private long duration;

    @JsonProperty(value = "StubSize", required = true)
    private long stubSize;

    /**
     * Stored as a long, although AnalysisManager passes an int count.
     */
    @JsonProperty(value = "StubCount", required = true)
    private long stubCount;

    @JsonProperty("AnalysisInfo")
    private List<AnalysisInfo> infoList;

    public int getAnalysisType()
    {
        return analysisType;
    }

    public void setAnalysisType(int analysisType)
    {
        this.analysisType = analysisType;
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public long getDuration()
    {
        return duration;
    }

    public void setDuration(long duration)
    {
        this.duration = duration;
    }

    public long getStubSize()
    {
        return stubSize;
    }

    public void setStubSize(long stubSize)
    {
        this.stubSize = stubSize;
    }

    public long getStubCount()
    {
        return stubCount;
    }

    public void setStubCount(long stubCount)
    {
        this.stubCount = stubCount;
    }

    /**
     * Creates the list on first access and keeps it, so populateInfoList can append to it
     * directly, and repeated calls return the same list that will be serialized.
     */
    public List<AnalysisInfo> getInfoList()
    {
        if (infoList == null)
        {
            infoList = new ArrayList<>();
        }
        return infoList;
    }
}
