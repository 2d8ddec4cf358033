/*
 * Builds the ScanAnalysisTaskMessenger for one analysis run from its start time in milliseconds
 * and the messenger that submits the run's outcome.
 */
package com.jalvelio.service.insight;

import com.jalvelio.common.SettingsKeyCache;
import com.jalvelio.common.StatusText;
import com.jalvelio.common.issue.IssueCollector;

public interface AnalysisTaskMessengerFactory {
    ScanAnalysisTaskMessenger create(long taskDateInMillis, StatusText statusText, IssueCollector issueCollector,
            SettingsKeyCache settingsKeyCache, ScanAnalysisTaskMessenger.AnalysisMessenger analysisMessenger);
}
