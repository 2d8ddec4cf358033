/*
 * Builds the ScanAnalysisConfiguration for a run from the local volume records and the selected
 * volumes, reporting problems to the issue handler; it may throw IOException.
 */
package com.jalvelio.service.insight;

import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.service.insight.calculations.ScanAnalysisConfiguration;
import com.jalvelio.service.insight.index.models.VolumeRecord;

import java.io.IOException;
import java.util.Collection;

public interface ScanAnalysisTaskConfigurationProvider {
    ScanAnalysisConfiguration configure(IssueHandler issueHandler, Collection<VolumeRecord> localVolumes,
            Collection<String> selectedVolumes) throws IOException;
}
