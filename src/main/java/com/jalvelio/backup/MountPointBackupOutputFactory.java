package com.jalvelio.backup;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.layout.Layout;
import com.talrotro.telemetry.TelemetrySession;

import java.io.IOException;
import java.util.Optional;
import java.util.UUID;

/**
 * A factory for creating {@link MountPointBackupOutput} objects.
 */
public interface MountPointBackupOutputFactory {


    /**
     * Opens a new MountPointBackupOutput instance for the given mount point.
     *
     * @param path The path to the mount point
     * @param mountId Identifier of the mount
     * @param dedupVolumeId Identifier of the deduplication volume, if any
     * @param telemetrySession the telemetry session
     *
     * @return the new output instance
     */
    MountPointBackupOutput openOutput(
            TreePath path,
            UUID mountId,
            Optional<UUID> dedupVolumeId,
            TelemetrySession telemetrySession);

    /**
     * Called once the layout is known, after the outputs have been opened.
     */
    void done(Layout layout) throws IOException;
}
