/*
 * Writes one mount point's snapshot backup into a local BackupMountOutput. openPayloadWriter sets
 * up a payload container and a payload index, each with its own PayloadWriter and written header,
 * plus a missing-entry tracker and a global container, and bundles them into a
 * SnapshotMountPointPayloadWriter that does the per-item writing. Channels it opens are left in
 * the inherited closeableList because the returned writer keeps writing to them. uploadIndex
 * copies the finished index file into the payload output directory, and connectPath exposes that
 * same directory.
 */
package com.jalvelio.backup.snapshot;

import com.jalvelio.backup.AbstractMountPointBackupOutput;
import com.jalvelio.backup.BaseBackupMountPointInfo;
import com.jalvelio.backup.SmokeSignalsAccumulator;
import com.jalvelio.backup.payload.MissingEntryTracker;
import com.jalvelio.backup.payload.MountPointPayloadWriter;
import com.jalvelio.backup.statistics.BackupPerformance;
import com.jalvelio.backupset.BackupSetInfo;
import com.jalvelio.cloud.BackupProgressCallback;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.FailureToken;
import com.jalvelio.common.IndexHeaderCustomizer;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.datapack.compression.ChunkCompression;
import com.jalvelio.datapack.compression.Lz4ChunkCompression;
import com.jalvelio.disk.BackupMountOutput;
import com.jalvelio.indexio.ExtraDataKeyFilter;
import com.jalvelio.indexio.IndexOutput;
import com.jalvelio.payload.PayloadType;
import com.jalvelio.scan.MountInput;
import com.jalvelio.security.SecureKey;
import com.jalvelio.security.SecurityService;
import com.jalvelio.security.SecurityServiceProvider;
import com.jalvelio.snapshot.PayloadHeader;
import com.jalvelio.snapshot.PayloadWriter;
import com.jalvelio.snapshot.SeekableByteChannelSnapshotDataOutput;
import com.google.common.collect.ImmutableList;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.NoSuchPaddingException;

@SuppressWarnings("UnstableApiUsage")
public class SnapshotMountPointBackupOutput extends AbstractMountPointBackupOutput {

    private final StringResource strRes;
    /**
     * When true, index copy and missing-list write failures are thrown; when false they go to the
     * failure token and the backup continues.
     */
    private final boolean primary;
    private final UUID channelId;
    /**
     * Identifies this mount's container in the payload container header; the factory assigns a new
     * one per mount.
     */
    private final short containerId;
    /**
     * Base backup info for this mount: decides whether the container is marked FULL and which base
     * items count as missing.
     */
    private final BaseBackupMountPointInfo baseBackupMountPointInfo;
    private final FailureToken failureToken;
    private final GlobalContainerFactory globalContainerFactory;

    public SnapshotMountPointBackupOutput(StringResource strRes,
                                          boolean primary,
                                          UUID channelId,
                                          UUID mountId,
                                          SecurityServiceProvider securityServiceProvider,
                                          short containerId,
                                          BackupMountOutput mountOutput,
                                          UUID accountId,
                                          SecureKey backupKey,
                                          boolean caseSensitive,
                                          long backupDateInSeconds,
                                          UUID backupSetId,
                                          ImmutableList<BackupSetInfo> backupSetInfoList,
                                          BaseBackupMountPointInfo baseBackupMountPointInfo,
                                          FailureToken failureToken,
                                          GlobalContainerFactory globalContainerFactory,
                                          ExtraDataKeyFilter extraDataKeyFilter) {
        super(mountId, securityServiceProvider, mountOutput, accountId, backupKey, caseSensitive,
                backupDateInSeconds, backupSetId, backupSetInfoList, extraDataKeyFilter, strRes);
        this.strRes = strRes;
        this.primary = primary;
        this.channelId = channelId;
        this.containerId = containerId;
        this.baseBackupMountPointInfo = baseBackupMountPointInfo;
        this.failureToken = failureToken;
        this.globalContainerFactory = globalContainerFactory;
    }

    @Override
    public IndexOutput openIndexWriter(TreePath indexPath,
                                       Optional<IndexHeaderCustomizer> customizer,
                                       MessageDigest messageDigest)
            throws IOException {

        // Writes the index exactly as the base output does, with nothing snapshot-specific added.
        return super.openIndexWriter(indexPath, customizer, messageDigest);
    }

    @Override
    public MountPointPayloadWriter openPayloadWriter(String payloadName, int payloadIndex,
                                                     int payloadCount,
                                                     PayloadType payloadType,
                                                     AtomicInteger stopItemId,
                                                     BackupProgressCallback progress,
                                                     CancellationToken cancellationToken,
                                                     SmokeSignalsAccumulator smokeSignalsAccumulator,
                                                     BackupPerformance performanceService)
            throws IOException, NoSuchAlgorithmException, NoSuchPaddingException {
        // A new security service per payload writer, shared by the container and index writers
        // below and kept in securityServicesList with the others.
        SecurityService securityService = securityServiceProvider.create();
        securityServicesList.add(securityService);

        // One LZ4 compression instance serves both writers.
        ChunkCompression compression = new Lz4ChunkCompression();

        // Only container writes pass through the progress callback; the payload index channel
        // opened below is not wrapped.
        SeekableByteChannel trackedContainerOutput = new ProgressTrackingChannel(mountOutput.openPayloadContainerOutput(), progress);
        closeableList.add(trackedContainerOutput);

        PayloadWriter payloadContainerWriter = new PayloadWriter(backupKey, securityService,
                compression, new SeekableByteChannelSnapshotDataOutput(trackedContainerOutput));
        // A full-copy base forces the FULL type regardless of the requested payloadType; otherwise
        // the requested type is recorded.
        PayloadHeader payloadContainerHeader = PayloadHeader.newPayloadContainer(containerId,
                                                                                 baseBackupMountPointInfo.isFullCopy() ? PayloadType.FULL: payloadType);
        payloadContainerWriter.writeHeader(payloadContainerHeader);

        SeekableByteChannel payloadIndexChannel = mountOutput.openPayloadIndexOutput();
        closeableList.add(payloadIndexChannel);
        PayloadWriter payloadIndexWriter = new PayloadWriter(backupKey, securityService,
                compression, new SeekableByteChannelSnapshotDataOutput(payloadIndexChannel));
        // The index header carries the mount id, tying the index to this mount.
        PayloadHeader payloadIndexHeader = PayloadHeader.newPayloadIndex(getMountId());
        payloadIndexWriter.writeHeader(payloadIndexHeader);

        // The tracker and the payload writer each get a separate query object from
        // newSequentialQuery over the same missing entries, rather than sharing one.
        MissingEntryTracker missingEntryTracker = new SnapshotMissingEntryTracker(primary,
                createMissingOutputStreamFactory(),
                baseBackupMountPointInfo.getMissingEntries().newSequentialQuery(),
                failureToken);

        // A fresh random id per payload writer, shared by the global container and the payload
        // writer.
        UUID payloadId = UUID.randomUUID();
        GlobalContainer globalContainer = globalContainerFactory.create(payloadId,
                progress,
                performanceService);

        return new SnapshotMountPointPayloadWriter(strRes,
                primary, channelId, payloadId,
                payloadIndexWriter, payloadContainerWriter,
                baseBackupMountPointInfo.getMissingEntries().newSequentialQuery(),
                missingEntryTracker,
                failureToken,
                globalContainer,
                cancellationToken,
                performanceService);
    }

    /**
     * The missing-output channel is opened only when the lambda runs, which the tracker does only
     * when it has ids to write, so payloads with nothing missing get no missing file.
     */
    private SnapshotMissingOutputStreamFactory createMissingOutputStreamFactory() {
        return () -> new BufferedOutputStream(Channels.newOutputStream(mountOutput.openPayloadMissingOutput()));
    }

    @Override
    public long getIndexSize() throws IOException {
        return mountOutput.getIndexSize();
    }

    /**
     * For a snapshot, uploading means copying the index file, under its own file name, into the
     * payload output directory and overwriting any earlier copy there.
     */
    @Override
    public void uploadIndex(int payloadIndex, int payloadCount)
            throws IOException, StoragePlatformException {
        try {
            Path indexPath = mountOutput.getIndexPath("");
            Path localIndexLocation = mountOutput.getPayloadOutputPath().resolve(indexPath.getFileName());
            Files.copy(indexPath, localIndexLocation, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            if (primary) {
                throw ex;
            }
            failureToken.fail(ex);
        }
    }

    @Override
    public void connectPath(MountInput.ConnectionManager connectionManager) {
        // The connection manager is given the payload output directory, the same place uploadIndex
        // puts the index copy.
        connectionManager.connect(mountOutput.getPayloadOutputPath());
    }
}
