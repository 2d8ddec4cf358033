package com.jalvelio.cloud;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One entry of the "Logging" list of {@link ApplicationInsightsInfo}: the name of a logger whose
 * events are sent to Application Insights, and the lowest level sent.
 */
public class ApplicationInsightsLoggerInfo
{
    @JsonProperty(value = "Logger", required = true)
    private String logger;

    @JsonProperty(value = "Level", required = true)
    private String level;

    /**
     * Needed by Jackson, which creates the object first and then fills in the fields.
     */
    public ApplicationInsightsLoggerInfo()
    {
    }

    public ApplicationInsightsLoggerInfo(String logger, String level)
    {
        this.logger = logger;
        this.level = level;
    }

    public String getLogger()
    {
        return logger;
    }

    public void setLogger(String logger)
    {
        this.logger = logger;
    }

    public String getLevel()
    {
        return level;
    }

    public void setLevel(String level)
    {
        this.level = level;
    }

    @Override
    public String toString()
    {
        // Gives "Logger=Level", for example "root=WARN"; a field that is not set prints as "null".
        return logger + "=" + level;
    }
}
