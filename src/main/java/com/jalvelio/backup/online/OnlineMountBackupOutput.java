/*
 * Sends the backup of one mount point over a connected backup session. It opens one payload stream
 * per payload on the session, and it uploads the mount's index file as a separate step. In
 * openPayloadWriter, a PayloadWriter holding the backup key, a new security service and LZ4 chunk
 * compression writes through an OutputStreamPayloadDataOutput into a
 * SmallFileTrackingOutputStream. That stream wraps the stream returned by
 * session.openPayloadOutput. The heartbeat and progress timers given to the session are the same
 * instances given to the returned writer and its progress entry writer, so both sides share one
 * timing state.
 */
package com.jalvelio.backup.online;

import com.jalvelio.backup.AbstractMountPointBackupOutput;
import com.jalvelio.backup.OutputStreamPayloadDataOutput;
import com.jalvelio.backup.PayloadTypeId;
import com.jalvelio.backup.ProgressEntryWriter;
import com.jalvelio.backup.ProgressEntryWriterService;
import com.jalvelio.backup.SmokeSignalsAccumulator;
import com.jalvelio.backup.payload.MountPointPayloadWriter;
import com.jalvelio.backup.statistics.BackupPerformance;
import com.jalvelio.backupset.BackupSetInfo;
import com.jalvelio.cloud.BackupPayloadDescriptor;
import com.jalvelio.cloud.BackupProgressCallback;
import com.jalvelio.cloud.BackupSession;
import com.jalvelio.cloud.CancellationCheck;
import com.jalvelio.cloud.RetryManager;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.cloud.backuppayload.OioConnectionParameters;
import com.jalvelio.common.AbortionToken;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TimeoutTimer;
import com.jalvelio.datapack.compression.ChunkCompression;
import com.jalvelio.datapack.compression.Lz4ChunkCompression;
import com.jalvelio.disk.BackupMountOutput;
import com.jalvelio.indexio.ExtraDataKeyFilter;
import com.jalvelio.payload.PayloadType;
import com.jalvelio.scan.MountInput;
import com.jalvelio.security.SecureKey;
import com.jalvelio.security.SecurityService;
import com.jalvelio.security.SecurityServiceProvider;
import com.jalvelio.snapshot.PayloadHeader;
import com.jalvelio.snapshot.PayloadWriter;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.talrotro.telemetry.TelemetrySession;

import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.NoSuchPaddingException;

/**
 * Backup output target for online backup over plain network connection.
 */
public class OnlineMountBackupOutput extends AbstractMountPointBackupOutput {

    /**
     * Minimal interval in milliseconds between sending progress entries from the client.
     */
    private static final int PROGRESS_UPDATE_INTERVAL_MS = 500;

    /**
     * Used both to open payload output streams and to send the index.
     */
    private final BackupSession session;
    /**
     * The session and each SmallFileTrackingOutputStream get the same value, so both use one byte
     * limit for a small file.
     */
    private final int smallFileThreshold;
    private final int connectionPoolSize;
    private final int heartbeatTimeoutInMillis;
    /**
     * Only uploadIndex reads this field, because openPayloadWriter has its own cancellationToken
     * parameter that shadows it.
     */
    private final CancellationToken cancellationToken;
    private final OioConnectionParameters oioConnectionParameters;
    /**
     * The factory passes retryManager.independentTracker() here, so each mount output gets its own
     * tracker, shared by its payload uploads and its index upload.
     */
    private final RetryManager retryManager;
    private final AbortionToken abortionToken;
    private final StringResource strRes;
    private final TelemetrySession telemetrySession;

    /**
     * Creates a new mount point backup output.
     *
     * @param session                   connected backup session
     * @param mountId                   mount ID
     * @param securityServiceProvider   security service provider
     * @param mountOutput               mount output target (data backup set)
     * @param accountId                 target account ID
     * @param backupKey                 backup key
     * @param caseSensitive             case sensitivity flag
     * @param backupDateInSeconds       backup date (in seconds since Unix epoch)
     * @param backupSetId               backup set ID
     * @param backupSetInfoList         previous backup set info list
     * @param smallFileThreshold        threshold in bytes between a small and a large file
     * @param connectionPoolSize        number of concurrent connections to establish for payload upload
     * @param oioConnectionParameters   OIO connection parameters
     * @param retryManager              retry manager
     * @param heartbeatTimeoutInMillis  heartbeat interval in milliseconds
     * @param cancellationToken         cancellation token
     * @param abortionToken             abortion token
     * @param strRes                    string resource
     * @param extraDataKeyFilter        extra data metadata file key filter
     * @param telemetrySession          telemetry session
     */
    OnlineMountBackupOutput(final BackupSession session,
                            final UUID mountId,
                            final SecurityServiceProvider securityServiceProvider,
                            final BackupMountOutput mountOutput,
                            final UUID accountId,
                            final SecureKey backupKey,
                            final boolean caseSensitive,
                            final long backupDateInSeconds,
                            final UUID backupSetId,
                            final ImmutableList<BackupSetInfo> backupSetInfoList,
                            final int smallFileThreshold,
                            final int connectionPoolSize,
                            final OioConnectionParameters oioConnectionParameters,
                            final RetryManager retryManager,
                            final int heartbeatTimeoutInMillis,
                            final CancellationToken cancellationToken,
                            final AbortionToken abortionToken,
                            final StringResource strRes,
                            final ExtraDataKeyFilter extraDataKeyFilter,
                            final TelemetrySession telemetrySession) {
        // openPayloadWriter uses securityServiceProvider, securityServicesList, closeableList,
        // backupKey and mountOutput, which are inherited rather than declared here.
        super(mountId, securityServiceProvider, mountOutput, accountId, backupKey, caseSensitive,
              backupDateInSeconds, backupSetId, backupSetInfoList, extraDataKeyFilter, strRes);
        this.session = session;
        this.smallFileThreshold = smallFileThreshold;
        this.connectionPoolSize = connectionPoolSize;
        this.oioConnectionParameters = oioConnectionParameters;
        this.retryManager = retryManager;
        this.heartbeatTimeoutInMillis = heartbeatTimeoutInMillis;
        this.cancellationToken = cancellationToken;
        this.abortionToken = abortionToken;
        // A null strRes fails here with a NullPointerException naming it, before any payload
        // writer can receive it.
        this.strRes = Preconditions.checkNotNull(strRes, "strRes");
        this.telemetrySession = telemetrySession;
    }

    /**
     * Returns a writer whose payload header is already written, so callers add only entries. Each
     * call registers a new stream and a new security service in the lists held by the base class.
     */
    @Override
    public MountPointPayloadWriter openPayloadWriter(final String payloadName,
                                                     final int payloadIndex,
                                                     final int payloadCount,
                                                     final PayloadType payloadType,
                                                     final AtomicInteger stopItemId,
                                                     final BackupProgressCallback progress,
                                                     final CancellationToken cancellationToken,
                                                     final SmokeSignalsAccumulator smokeSignalsAccumulator,
                                                     final BackupPerformance performanceService)
            throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, KeyStoreException,
            KeyManagementException {
        // Each payload gets its own security service instance. It is also added to
        // securityServicesList, so the base class holds a reference to it beyond the returned
        // writer.
        final SecurityService encryptionService = securityServiceProvider.create();
        securityServicesList.add(encryptionService);

        // The writer built below writes a heartbeat entry each time this timer expires, then
        // resets it.
        final TimeoutTimer heartbeatTimer = new TimeoutTimer(heartbeatTimeoutInMillis);
        // Progress timer with the 500 ms interval; the same instance goes to the session and to
        // the ProgressEntryWriterService built below.
        final TimeoutTimer progressTimer = new TimeoutTimer(PROGRESS_UPDATE_INTERVAL_MS, 0L);
        final BackupPayloadDescriptor payloadDescriptor =
                new BackupPayloadDescriptor(payloadName, getMountId(), payloadIndex, payloadCount);
        // Opens the network stream for this payload, using the pool size, retry manager, both
        // timers and both tokens. The token used here is the method parameter, not the field.
        final OutputStream payloadOutputStream = session.openPayloadOutput(
                payloadDescriptor, connectionPoolSize, oioConnectionParameters, smallFileThreshold,
                retryManager, heartbeatTimer, progressTimer, cancellationToken, abortionToken,
                stopItemId, progress, telemetrySession);
        // The stream is registered right after it opens and before the rest of the chain is built,
        // so it is already in closeableList if writeHeader or a later step throws.
        closeableList.add(payloadOutputStream);
        final ChunkCompression compression = new Lz4ChunkCompression();
        // Every byte of the payload passes through this stream on its way to the network. The same
        // object is also the Capturer given to the returned writer, and its buffer is
        // smallFileThreshold plus 1024 bytes.
        final SmallFileTrackingOutputStream smallFileTrackingOutputStream =
                new SmallFileTrackingOutputStream(payloadOutputStream, smallFileThreshold);
        final OutputStreamPayloadDataOutput output =
                new OutputStreamPayloadDataOutput(smallFileTrackingOutputStream);
        final PayloadWriter payloadWriter = new PayloadWriter(backupKey, encryptionService,
                                                              compression, output);
        final PayloadHeader payloadHeader =
                PayloadHeader.newPayloadData(getMountId(), payloadType);
        // The header is written before any entry and before the writer is handed out.
        payloadWriter.writeHeader(payloadHeader);
        // One random ID per payload, passed to every entry writer that the returned writer
        // creates.
        final UUID payloadId = UUID.randomUUID();
        final ProgressEntryWriter progressEntryWriter =
                new ProgressEntryWriterService(progressTimer, smokeSignalsAccumulator);
        // true makes this writer primary, and PLATFORM_ID fills its channelId parameter.
        return new OnlineMountPointPayloadWriter(strRes, true, PayloadTypeId.PLATFORM_ID,
                                                 payloadId, payloadWriter,
                                                 smallFileTrackingOutputStream, heartbeatTimer,
                                                 progressEntryWriter, performanceService);
    }

    @Override
    public long getIndexSize() throws IOException {
        return mountOutput.getIndexSize();
    }

    @Override
    public void uploadIndex(final int payloadIndex, final int payloadCount)
            throws IOException, StoragePlatformException {
        // Sends the index file found at mountOutput.getIndexPath("") together with this payload's
        // position in the count. Cancellation is checked through the field token, wrapped by
        // CancellationCheck.
        session.sendIndex(mountOutput.getIndexPath(""), payloadIndex, payloadCount,
                          retryManager,
                          CancellationCheck.throwInterruptedExceptionIfCancelled(cancellationToken),
                          telemetrySession);
    }

    /**
     * Nothing to connect, because payload data goes through the session streams opened in
     * openPayloadWriter.
     */
    @Override
    public void connectPath(final MountInput.ConnectionManager connectionManager) {
        // nothing to do
    }
}
