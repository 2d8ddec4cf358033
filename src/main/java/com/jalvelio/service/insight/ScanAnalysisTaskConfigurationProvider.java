/*
 * Declares the single step that turns an issue handler, the volume index records, the file index
 * service and the mount strings into a ScanAnalysisConfiguration, allowing implementations to fail
 * with IOException.
 */
package com.jalvelio.service.insight;

import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.service.insight.calculations.ScanAnalysisConfiguration;
import com.jalvelio.service.insight.index.DataStoreAgentFileIndexService;
import com.jalvelio.service.insight.index.models.DataStoreAgentVolumeIndexRecord;

import java.io.IOException;
import java.util.Collection;

/**
 * configuration provider
 */
public interface ScanAnalysisTaskConfigurationProvider {

    ScanAnalysisConfiguration configure(
            IssueHandler issueHandler,
            Collection<DataStoreAgentVolumeIndexRecord> volumes,
            DataStoreAgentFileIndexService agentFileIndexService,
            Collection<String> mounts) throws IOException;
}
