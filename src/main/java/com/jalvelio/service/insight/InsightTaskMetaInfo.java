package com.jalvelio.service.insight;

/**
 * Holds constants that describe the insight scan task.
 */
public class InsightTaskMetaInfo {

    /**
     * Name of the insight scan task.
     */
    public static final String TASK_NAME = "InsightScan";
}
