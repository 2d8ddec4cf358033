package com.jalvelio.cloud.backuppayload.jetty;

import com.jalvelio.cloud.BackupPayloadDescriptor;
import com.jalvelio.cloud.BackupProgressCallback;
import com.jalvelio.cloud.BackupSession;
import com.jalvelio.cloud.ErrorManager;
import com.jalvelio.cloud.RetryManager;
import com.jalvelio.cloud.StopItemCallback;
import com.jalvelio.cloud.StoragePlatformClient;
import com.jalvelio.cloud.backuppayload.BackupPayloadOutputStreamFactory;
import com.jalvelio.cloud.backuppayload.OioConnectionParameters;
import com.jalvelio.common.AbortionToken;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TimeoutTimer;
import com.talrotro.telemetry.TelemetrySession;

import java.io.OutputStream;
import java.util.function.Supplier;

/**
 * {@link OutputStream} factory implementation which is used to transfer backup payload data to the storage platform.
 */
public class JettyBackupPayloadOutputStreamFactory implements BackupPayloadOutputStreamFactory
{
    private final StoragePlatformClient client;
    private final BackupSession backupSession;
    private final StringResource strRes;
    private final ErrorManager errorManager;

    /**
     * Constructs this factory.
     *
     * @param client storage platform client.
     * @param backupSession the backup session.
     * @param strRes string resources.
     * @param errorManager error manager.
     */
    public JettyBackupPayloadOutputStreamFactory
    (
        StoragePlatformClient client,
        BackupSession backupSession,
        StringResource strRes,
        ErrorManager errorManager
    )
    {
        this.client = client;
        this.backupSession = backupSession;
        this.strRes = strRes;
        this.errorManager = errorManager;
    }

    /**
     * Opens the specified descriptor payload for output data transfer operations.
     *
     * @param payloadDescriptor descriptor identifying the payload to write to.
     * @param transmissionWindowSize size of the in memory buffer, in bytes.
     * @param smallFileThreshold small file threshold, in bytes.
     * @param retryManager connection retry manager.
     * @param forceFlush indicates when transmission data needs to be immediately flushed to the server.
     * @param activityNotification callback invoked on payload activity.
     *
     * @param cancellationToken normal cancellation indication.
     * @param abortionToken abort token.
     *
     * @param stopItemCallback callback used to stop items.
     * @param progressCallback backup progress callback.
     * @param oioConnectionParameters connection parameters.
     * @param telemetrySession telemetry session.
     * @return high level client output stream.
     */
    @Override
    public OutputStream openPayloadOutput
    (
        BackupPayloadDescriptor payloadDescriptor,
        int transmissionWindowSize,
        long smallFileThreshold,

        RetryManager retryManager,

        Supplier<Boolean> forceFlush,
        Runnable activityNotification,
        CancellationToken cancellationToken,
        AbortionToken abortionToken,
        StopItemCallback stopItemCallback,
        BackupProgressCallback progressCallback,

        OioConnectionParameters oioConnectionParameters,
        TelemetrySession telemetrySession
    )
    {
        // Each buffer in the view is 64 KiB.
        final int bufferSize = 65536;
        // The view needs at least two buffers, so a window below 128 KiB still gets 2, e.g. 1 MiB
        // gives 16 buffers.
        final int bufferCount = Math.max( transmissionWindowSize / bufferSize, 2 );

        final BackupVirtualPayloadStreamView view =
            new BackupVirtualPayloadStreamView
            (
                bufferSize,
                bufferCount
            );

        // The same idle timer goes to both the connection and the dialog, so activity seen by
        // either restarts the same countdown.
        final TimeoutTimer idleTimer = new TimeoutTimer( client.getConnectionTimeout() );

        final BackupPayloadConnection connection =
            new BackupPayloadConnection
            (
                client,
                backupSession,
                payloadDescriptor,
                strRes,
                ( long ) bufferSize * bufferCount,
                smallFileThreshold,
                idleTimer,
                activityNotification,
                retryManager,
                cancellationToken,
                view,
                stopItemCallback,
                progressCallback,
                errorManager,
                telemetrySession
            );

        // The dialog and the connection share one view: the dialog writes into it and the
        // connection reads from it.
        return
            new BackupPayloadDialog
            (
                payloadDescriptor.getMountId(),
                idleTimer,
                forceFlush,
                activityNotification,
                cancellationToken,
                view,
                connection,
                strRes
            );
    }
}
