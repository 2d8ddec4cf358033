/*
 * Tells an analysis task that was started by hand apart from one that started automatically.
 */
package com.jalvelio.service.insight;

public enum AnalysisTaskInvocationType {
    MANUAL,
    AUTO
}
