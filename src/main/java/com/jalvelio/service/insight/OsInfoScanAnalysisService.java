package com.jalvelio.service.insight;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.service.insight.index.models.DataStoreAgentVolumeIndexRecord;
import com.jalvelio.service.insight.index.models.DataStoreSystemInfo;
import com.talrotro.telemetry.TelemetrySession;

import java.util.Collection;

/**
 * Reads the OS and volume details for the selected mount points.
 */
public interface OsInfoScanAnalysisService {
    /**
     * Provides information about the OS and the local volumes.
     *
     * @param cancellation
     *      cancellation token for interrupting the retrieval of the volume information
     * @param mounts
     *      selected mounted file systems (mount points)
     * @param telemetrySession
     *      telemetry session
     * @return Info about the volumes.
     * @throws VolumeInfoException Is thrown when an unexpected error occurs
     */
    Collection<DataStoreAgentVolumeIndexRecord> getLocalVolumeInfo(CancellationToken cancellation, Collection<String> mounts,
            TelemetrySession telemetrySession)
            throws VolumeInfoException;

    /**
     * Provides the OS details (installed software, features, hot-fixes, updates) to be indexed;
     * fields the platform cannot report stay unset.
     */
    DataStoreSystemInfo getSystemInfo(CancellationToken cancellation, TelemetrySession telemetrySession);

    /**
     * Checked exception for volume lookups that fail in an unexpected way. It carries only a
     * message.
     */
    class VolumeInfoException extends Exception {
        public VolumeInfoException(String message) {
            super(message);
        }
    }

}
