package com.jalvelio.backup.snapshot;

import com.jalvelio.backup.BackupFinder;
import com.jalvelio.backup.BackupMetadata;
import com.jalvelio.backup.BackupMetadataService;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.Thumbprint;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.datapack.compression.Chunk;
import com.jalvelio.datapack.compression.Lz4ChunkCompression;
import com.jalvelio.disk.BackupMountOutput;
import com.jalvelio.disk.DiskRollupMountOutput;
import com.jalvelio.dto.tasks.RollupMountExecutionProgress;
import com.jalvelio.dto.tasks.RollupMountProgress;
import com.jalvelio.dto.tasks.RollupMountSelectionProgress;
import com.jalvelio.dto.tasks.TaskStatusType;
import com.jalvelio.index.IndexEntry;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.layout.MountEntry;
import com.jalvelio.payload.EntryResult;
import com.jalvelio.payload.PayloadEntryHeader;
import com.jalvelio.payload.PayloadEntryReader;
import com.jalvelio.payload.PayloadType;
import com.jalvelio.restore.NoMorePayloadsException;
import com.jalvelio.security.SecurityService;
import com.jalvelio.security.SecurityServiceProvider;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.snapshot.PayloadEntryReference;
import com.jalvelio.snapshot.PayloadEntryWriter;
import com.jalvelio.snapshot.PayloadHeader;
import com.jalvelio.snapshot.PayloadWriter;
import com.jalvelio.snapshot.SeekableByteChannelSnapshotDataInput;
import com.jalvelio.snapshot.SeekableByteChannelSnapshotDataOutput;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rolls an incremental local copy up onto its full base, so that the copy becomes full itself and
 * the copies before it are no longer needed. Each mount's index stays as it is; its payload
 * container and payload index are written anew beside the old ones (".rollup", see
 * {@link DiskRollupMountOutput}) with an entry for every item that keeps its data in a payload:
 * the copy's own entry, or for an item the copy left to its base, the base's entry with the same
 * thumbprint. Items at or above the global threshold stay in the shared global store. The new
 * files then replace the old ones, and the copy's metadata says full.
 */
public class LocalCopyRollup {
    private static final Logger LOGGER = LoggerFactory.getLogger(LocalCopyRollup.class);

    private final StringResource strRes;
    private final FileService fileService;
    private final BackupMetadataService backupMetadataService;
    private final LocalCopyOpenBackupFactory openBackupFactory;
    private final SecurityServiceProvider securityServiceProvider;
    private final AccountCredentials accountCredentials;
    private final SettingStore settingStore;
    private final CancellationToken cancellationToken;
    private final BackupFinder backupFinder;

    public LocalCopyRollup(StringResource strRes, FileService fileService, BackupMetadataService backupMetadataService,
                           LocalCopyOpenBackupFactory openBackupFactory, SecurityServiceProvider securityServiceProvider,
                           AccountCredentials accountCredentials, SettingStore settingStore,
                           CancellationToken cancellationToken, BackupFinder backupFinder) {
        this.strRes = strRes;
        this.fileService = fileService;
        this.backupMetadataService = backupMetadataService;
        this.openBackupFactory = openBackupFactory;
        this.securityServiceProvider = securityServiceProvider;
        this.accountCredentials = accountCredentials;
        this.settingStore = settingStore;
        this.cancellationToken = cancellationToken;
        this.backupFinder = backupFinder;
    }

    /**
     * @param copy   the incremental copy's folder
     * @param base   the folder of the full copy it is based on
     * @param mounts the copy's mounts, as its layout lists them
     * @param started receives each mount's progress as the mount starts; the counts grow as items
     *                are taken from the base
     */
    public void rollup(Path copy, Path base, List<MountEntry> mounts, Consumer<RollupMountProgress> started)
            throws IOException {
        // The copy's global threshold is applied to every mount and written back unchanged with
        // the full flag.
        BackupMetadata copyMetadata = backupMetadataService.getBackupMetadata(copy);
        // If the base is not full, this fails before any mount file is touched.
        Preconditions.checkState(backupMetadataService.getBackupMetadata(base).isFull(), "base %s is not full", base);
        // Each mount's files are replaced as soon as that mount is done; if a later mount fails,
        // the earlier ones stay rolled up and the metadata is not marked full.
        for (MountEntry mount : mounts) {
            RollupMountProgress progress = new RollupMountProgress();
            progress.setMountPoint(mount.getPath().getDisplayPath("/"));
            progress.setSelection(new RollupMountSelectionProgress());
            progress.setExecution(new RollupMountExecutionProgress());
            // The consumer gets the progress while it is active; it is set to COMPLETED only when
            // rollupMount returns.
            progress.setStatus(TaskStatusType.ACTIVE);
            started.accept(progress);
            rollupMount(copy, base, mount, copyMetadata.getGlobalThreshold(), progress);
            progress.setStatus(TaskStatusType.COMPLETED);
        }
        // This is written only after every mount succeeded.
        backupMetadataService.writeFull(copy, copyMetadata.getGlobalThreshold().toBytes());
        LOGGER.info("Local copy {} rolled up onto {}", copy, base);
    }

    private void rollupMount(Path copy, Path base, MountEntry mount, GlobalThreshold globalThreshold,
                             RollupMountProgress progress) throws IOException {
        UUID mountId = mount.getIndexId();
        // The scan runs before the .rollup files exist; it only matches names ending in ".pc" in
        // any case.
        short containerId = containerId(copy, mountId);
        BackupMountOutput output = new DiskRollupMountOutput(mountId, copy, copy, fileService);
        // All writers, trackers and the security service are closed in reverse order before the
        // moves below.
        try (SecurityService securityService = securityServiceProvider.create();
             LocalCopyBackupTracker copyTracker = open(copy, mount.getPath(), securityService);
             LocalCopyBackupTracker baseTracker = openBase(base, mount.getPath(), securityService);
             PayloadWriter container = new PayloadWriter(copyTracker.getBackupKey(), securityService,
                     new Lz4ChunkCompression(), new SeekableByteChannelSnapshotDataOutput(output.openPayloadContainerOutput()));
             PayloadWriter index = new PayloadWriter(copyTracker.getBackupKey(), securityService,
                     new Lz4ChunkCompression(), new SeekableByteChannelSnapshotDataOutput(output.openPayloadIndexOutput()))) {
            // The rolled-up container is a full one; copyEntry only accepts full entries.
            container.writeHeader(PayloadHeader.newPayloadContainer(containerId, PayloadType.FULL));
            index.writeHeader(PayloadHeader.newPayloadIndex(mountId));
            // One buffer is reused for every chunk of every entry in this mount.
            ByteBuffer buffer = ByteBuffer.allocate(Chunk.BUFFER_SIZE);
            IndexEntry entry;
            while ((entry = copyTracker.getIndexReader().readEntry()) != null) {
                // Checked once per index entry; if it throws, the moves below are skipped and the
                // old .pc and .pi stay in place.
                cancellationToken.check();
                // Only item entries can have payloads; any other index entry is skipped.
                if (!(entry instanceof IndexItemCommonEntry item)) {
                    continue;
                }
                // The copy's own entry is preferred to the base's, and it is not counted in the
                // progress.
                Optional<EntryResult> own = copyTracker.getLocalCopyPayloadReader().getPayloadEntry(item.getId());
                if (own.isPresent()) {
                    index.writeReferenceEntry(item.getId(), copyEntry(own.get(), item.getId(), container, buffer));
                    continue;
                }
                Thumbprint thumbprint = item.getThumbprint();
                // Items without payload data, and items the global threshold sends to the global
                // store, get no entry here.
                if (thumbprint.isNoneOrEmbedded() || globalThreshold.test(thumbprint)) {
                    continue;
                }
                index.writeReferenceEntry(item.getId(),
                        copyEntry(baseEntry(baseTracker, thumbprint), item.getId(), container, buffer));
                counted(progress, thumbprint.getSize());
            }
            // The end markers are written after every entry and before the writers close.
            container.writeEndOfEntries();
            index.writeEndOfEntries();
        } catch (GeneralSecurityException e) {
            // Security failures reach the caller as IOException.
            throw new IOException(e);
        }
        // The readers of the old files are closed: the new files take their place.
        fileService.move(copy.resolve(mountId + ".pc.rollup"), copy.resolve(mountId + ".pc"),
                StandardCopyOption.REPLACE_EXISTING);
        fileService.move(copy.resolve(mountId + ".pi.rollup"), copy.resolve(mountId + ".pi"),
                StandardCopyOption.REPLACE_EXISTING);
    }

    private LocalCopyBackupTracker open(Path backup, TreePath mountPath, SecurityService securityService)
            throws IOException {
        return openBackupFactory.openNewBackupTracker(backup, mountPath, accountCredentials, securityService,
                settingStore, cancellationToken, backupFinder);
    }

    /**
     * A mount that the base does not have was written whole into the copy; it has no base tracker.
     */
    private LocalCopyBackupTracker openBase(Path base, TreePath mountPath, SecurityService securityService)
            throws IOException {
        // Only NoMorePayloadsException means the base lacks the mount; every other failure
        // propagates.
        try {
            return open(base, mountPath, securityService);
        } catch (NoMorePayloadsException e) {
            return null;
        }
    }

    /**
     * The base's entry for an item the copy left to it: the base's index is read forward to the
     * item with the same thumbprint, and its payload entry taken by that item's id.
     */
    private EntryResult baseEntry(LocalCopyBackupTracker baseTracker, Thumbprint thumbprint) throws IOException {
        // Without a base tracker, any item the copy left to its base cannot be resolved and fails.
        if (baseTracker == null) {
            throw new BaseEntryNotFoundException(strRes);
        }
        LocalCopyPayloadReader reader = baseTracker.getLocalCopyPayloadReader();
        IndexItemCommonEntry baseItem = reader.getBaseIndexEntry(thumbprint)
                .orElseThrow(() -> new BaseEntryNotFoundException(strRes));
        return reader.getPayloadEntry(baseItem.getId()).orElseThrow(() -> new BaseEntryNotFoundException(strRes));
    }

    /**
     * Selection and execution grow by the same item count and size.
     */
    private static void counted(RollupMountProgress progress, long size) {
        RollupMountSelectionProgress selection = progress.getSelection();
        selection.setItemCount(selection.getItemCount() + 1);
        selection.setTotalSize(selection.getTotalSize() + size);
        RollupMountExecutionProgress execution = progress.getExecution();
        execution.setItemCount(execution.getItemCount() + 1);
        execution.setTotalSize(execution.getTotalSize() + size);
    }

    /**
     * Copies one full entry, chunk by chunk, under the copy's item id; the entry is encrypted with
     * the copy's key whichever copy it came from.
     */
    private static PayloadEntryReference copyEntry(EntryResult from, int itemId, PayloadWriter container,
                                                   ByteBuffer buffer) throws IOException {
        try (PayloadEntryReader reader = from.getReader()) {
            // A patch entry fails here with IllegalStateException, since only full entries are
            // copied.
            Preconditions.checkState(reader.header().getType() == PayloadEntryHeader.Type.FULL,
                    "only full entries can be rolled up, not %s", reader.header().getType());
            PayloadEntryWriter writer = container.startFullPayloadEntry(itemId);
            // Both headers are written before any chunk.
            writer.writePayloadEntryHeader();
            writer.writeChunkStreamHeader();
            while (true) {
                Chunk chunk = reader.readChunk(buffer);
                // The loop ends only at END or on an exception; heartbeat and progress chunks are
                // dropped and not copied.
                switch (chunk.getType()) {
                    case DATA -> writer.writeChunk(chunk);
                    case END -> {
                        return writer.writeEndOfPayload();
                    }
                    case HEARTBEAT, PROGRESS -> {
                    }
                    default -> throw new IllegalStateException("unsupported chunk type " + chunk.getType());
                }
            }
        }
    }

    /**
     * The mount's container keeps its id, which the payload indexes of the copy refer to; a mount
     * without a container takes the next free id.
     */
    private short containerId(Path copy, UUID mountId) throws IOException {
        // With no container for the mount, the result is one above the highest id found;
        // containers 0 and 3 give 4, and none at all give 0.
        short next = 0;
        try (DirectoryStream<Path> containers = fileService.newDirectoryStream(copy, p -> p.toString().endsWith(".pc"))) {
            for (Path path : containers) {
                short id;
                try (SeekableByteChannel channel = fileService.newByteChannel(path, StandardOpenOption.READ);
                     SeekableByteChannelSnapshotDataInput input = new SeekableByteChannelSnapshotDataInput(channel)) {
                    id = PayloadHeader.parse(input).getContainerId();
                }
                // The mount's own container returns its existing id at once, whatever files
                // remain.
                if (path.getFileName().toString().equals(mountId + ".pc")) {
                    return id;
                }
                // The sum is cast back to short, so an id of 32767 wraps to -32768.
                next = (short) Math.max(next, id + 1);
            }
        }
        return next;
    }
}
