/*
 * Contract for reading operating-system data for scan analysis: volume index records for the given
 * mount strings and a system information record, both taking a cancellation token and a telemetry
 * session. Only the volume lookup declares the checked VolumeInfoException.
 */
package com.jalvelio.service.insight;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.service.insight.index.models.DataStoreAgentVolumeIndexRecord;
import com.jalvelio.service.insight.index.models.DataStoreSystemInfo;
import com.talrotro.telemetry.TelemetrySession;

import java.util.Collection;

public interface OsInfoScanAnalysisService {
    Collection<DataStoreAgentVolumeIndexRecord> getLocalVolumeInfo(
            CancellationToken cancellationToken, Collection<String> mounts, TelemetrySession telemetry)
            throws VolumeInfoException;

    DataStoreSystemInfo getSystemInfo(CancellationToken cancellationToken, TelemetrySession telemetry);

    /**
     * Carries only a message and no cause; as a class nested in an interface it is implicitly
     * static.
     */
    public class VolumeInfoException extends Exception {
        public VolumeInfoException(String format) {
            super(format);
        }
    }
}
