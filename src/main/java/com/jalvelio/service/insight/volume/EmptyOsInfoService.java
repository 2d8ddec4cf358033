/*
 * Fallback volume-info service with no platform condition: it reports no volumes and an empty
 * system-info object. The Linux and macOS versions are marked primary, so they take precedence
 * wherever their condition holds.
 */
package com.jalvelio.service.insight.volume;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.service.insight.OsInfoScanAnalysisService;
import com.jalvelio.service.insight.index.models.DataStoreAgentVolumeIndexRecord;
import com.jalvelio.service.insight.index.models.DataStoreSystemInfo;
import com.talrotro.telemetry.TelemetrySession;

import java.util.Collection;
import java.util.Collections;

import org.springframework.stereotype.Component;

@Component
public class EmptyOsInfoService implements OsInfoScanAnalysisService {

    @Override
    public Collection<DataStoreAgentVolumeIndexRecord> getLocalVolumeInfo(CancellationToken cancellationToken,
                                                                          Collection<String> configuredNetworkShares,
                                                                          TelemetrySession telemetrySession) {
        // Configured network shares are ignored here, unlike the Linux and macOS versions, which
        // append them as network records.
        return Collections.emptyList();
    }

    @Override
    public DataStoreSystemInfo getSystemInfo(CancellationToken cancellationToken, TelemetrySession telemetrySession) {
        return new DataStoreSystemInfo.Builder().build();
    }
}
