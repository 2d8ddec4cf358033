/*
 * Fallback volume service that reports no volumes at all, ignores the configured network shares
 * and never throws.
 */
package com.jalvelio.service.insight.volume;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.service.insight.OsInfoScanAnalysisService;
import com.jalvelio.service.insight.index.models.VolumeRecord;
import com.talrotro.telemetry.TelemetrySession;

import java.util.Collection;
import java.util.Collections;

import org.springframework.stereotype.Component;

@Component
public class EmptyOsInfoService implements OsInfoScanAnalysisService {

  @Override
  public Collection<VolumeRecord> getLocalVolumeInfo(CancellationToken cancellationToken,
      Collection<String> configuredNetworkShares, TelemetrySession telemetrySession) {
    // Returns the shared immutable empty list, so a caller cannot add to the result.
    return Collections.emptyList();
  }

}
