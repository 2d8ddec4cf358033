/*
 * A Jackson-mapped settings object for Application Insights telemetry. It holds an instrumentation
 * key and a storage platform id, both required in the JSON, plus two feature switches and a list
 * of logger settings.
 */
package com.jalvelio.cloud;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

public class ApplicationInsightsInfo
{
    @JsonProperty(value = "InstrumentationKey", required = true)
    private String key;

    @JsonProperty(value = "StoragePlatformId", required = true)
    private String platformId;

    @JsonProperty("LiveMetrics")
    private boolean liveMetrics;

    @JsonProperty("PerformanceCounterTelemetry")
    private boolean performanceCounters;

    /**
     * Left null when the JSON has no "Logging" property; getLoggerList hides that case.
     */
    @JsonProperty("Logging")
    private List<ApplicationInsightsLoggerInfo> loggerList;

    public String getKey()
    {
        return key;
    }

    public void setKey(String key)
    {
        this.key = key;
    }

    public String getPlatformId()
    {
        return platformId;
    }

    public void setPlatformId(String platformId)
    {
        this.platformId = platformId;
    }

    public boolean getLiveMetrics()
    {
        return liveMetrics;
    }

    public void setLiveMetrics(boolean liveMetrics)
    {
        this.liveMetrics = liveMetrics;
    }

    public boolean getPerformanceCounters()
    {
        return performanceCounters;
    }

    public void setPerformanceCounters(boolean performanceCounters)
    {
        this.performanceCounters = performanceCounters;
    }

    public List<ApplicationInsightsLoggerInfo> getLoggerList()
    {
        // Returns an immutable empty list when the property was absent, so callers must not add to
        // the result in that case. Otherwise the stored list itself is returned.
        return loggerList == null ? Collections.emptyList() : loggerList;
    }

    public void setLoggerList(List<ApplicationInsightsLoggerInfo> loggerList)
    {
        this.loggerList = loggerList;
    }
}
