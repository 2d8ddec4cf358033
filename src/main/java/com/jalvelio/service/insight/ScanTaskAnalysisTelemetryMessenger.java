/*
 * Reports the outcome of a scan analysis task as one telemetry event. Each of the three task
 * callbacks converts the task duration from milliseconds to whole seconds, picks an outcome name
 * and a message, and passes them to trackTelemetryEvent. That method writes the values into the
 * shared telemetryData map and sends the whole map as the properties of one event inside a
 * telemetry operation. The map keeps the first value written for each key, so data added through
 * addTelemetryData before a callback wins over the values the callback supplies.
 */
package com.jalvelio.service.insight;

import com.jalvelio.cloud.AnalysisType;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.message.TaskCancellation;
import com.jalvelio.common.message.TaskCompletion;
import com.jalvelio.common.message.TaskFailure;
import com.jalvelio.dto.tasks.ScanAnalysisSuccess;
import com.jalvelio.service.tasks.SimpleTaskAnalysisTelemetryMessenger;
import com.google.common.collect.Maps;
import com.talrotro.telemetry.TelemetryOperations;
import com.talrotro.telemetry.TelemetrySession;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Map;

public class ScanTaskAnalysisTelemetryMessenger implements SimpleTaskAnalysisTelemetryMessenger
{

    private final TelemetrySession telemetry;
    private final StringResource strRes;
    /**
     * Event properties shared by every event this instance sends; written only through
     * addTelemetryData, so each key keeps its first value.
     */
    private final Map<String, String> telemetryData;

    public ScanTaskAnalysisTelemetryMessenger(TelemetrySession telemetry, StringResource strRes)
    {
        this.telemetry = telemetry;
        this.strRes = strRes;
        telemetryData = Maps.newHashMap();
    }

    private static long millisToSeconds(long millis)
    {
        // Integer division truncates, so 1999 ms gives 1 second and anything under 1000 ms gives
        // 0.
        return millis / 1000L;
    }

    private void trackTelemetryEvent(String analysisType, String scanDuration, String message)
    {
        addTelemetryData("AnalysisType", analysisType);
        addTelemetryData("ScanDuration", scanDuration);
        addTelemetryData("Message", message);

        // try-with-resources closes the operation after the event is tracked, even if trackEvent
        // throws.
        try (TelemetryOperations telemetryOperations = telemetry.startOperation("SCAN_ANALYSIS_ANALYSIS"))
        {
            telemetryOperations.trackEvent("SCAN_ANALYSIS_ANALYSIS", telemetryData, Collections.emptyMap());
        }
    }

    @Override
    public void completed(TaskCompletion completion)
    {
        // The cast expects a completed task to carry a ScanAnalysisSuccess result; any other
        // result type throws ClassCastException here.
        ScanAnalysisSuccess result = (ScanAnalysisSuccess) completion.getResult();
        long taskDuration = millisToSeconds(result.getDuration());
        trackTelemetryEvent(AnalysisType.SUCCESS.name(),
                String.valueOf(taskDuration), result.getStatus());
    }

    @Override
    public void cancelled(TaskCancellation cancellation)
    {
        long taskDuration = millisToSeconds(cancellation.getDurationInMillis());
        // The cancellation source fills the {0} placeholder of the localized pattern.
        trackTelemetryEvent(AnalysisType.CANCELLED.name(),
                String.valueOf(taskDuration),
                MessageFormat.format(strRes.getString("cancelled.by.0"), cancellation.getSource()));
    }

    @Override
    public void failed(TaskFailure failure)
    {
        long taskDuration = millisToSeconds(failure.getDurationInMillis());
        trackTelemetryEvent(AnalysisType.FAILED.name(),
                String.valueOf(taskDuration),
                failure.getReason());
    }

    public void addTelemetryData(String key, String value)
    {
        // putIfAbsent leaves an existing key untouched: calling this with Message set to "a" and
        // then "b" leaves "a" in the map.
        telemetryData.putIfAbsent(key, value);
    }
}
