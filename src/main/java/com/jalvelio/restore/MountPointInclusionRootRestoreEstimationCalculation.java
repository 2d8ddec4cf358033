/*
 * Estimates a restore for one mount point by reading its encrypted index entry by entry and
 * passing each entry to a planner built from the filter and the accumulator. Like the restore
 * calculation, it connects index input, payload input and output through one network connection
 * manager. Unlike it, this path creates no output root and reads no footer, and it ends by logging
 * the planner's total size. Cancellation is checked on entry and before each entry is visited, and
 * I/O failures leave as unchecked exceptions.
 */
package com.jalvelio.restore;

import com.jalvelio.backup.PayloadInterruptedException;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.thread.NamedThreadScope;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.datapack.channel.ChunkIndex;
import com.jalvelio.datapack.channel.DataPackInputChannel;
import com.jalvelio.disk.BackupMountIndexInput;
import com.jalvelio.disk.NetworkConnectionManager;
import com.jalvelio.index.BooleanIndexEntryVisitor;
import com.jalvelio.index.IndexEntry;
import com.jalvelio.indexio.ExtraDataKeyFilter;
import com.jalvelio.indexio.IndexHeader;
import com.jalvelio.indexio.IndexSequentialReader;
import com.jalvelio.indexio.SequentialIndexDataInput;
import com.jalvelio.network.NetworkConnectionManagerFactory;
import com.jalvelio.security.DecryptionService;
import com.jalvelio.security.SecureKey;
import com.jalvelio.security.SecurityServiceProvider;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.AccessDeniedException;
import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MountPointInclusionRootRestoreEstimationCalculation extends AbstractMountPointInclusionRootRestoreCalculation {
    private static final Logger LOGGER = LoggerFactory.getLogger(MountPointInclusionRootRestoreEstimationCalculation.class);

    private final RestoreAccumulator accumulator;
    private final BackupMountIndexInput mountIndexInput;
    private final BackupMountPayloadInput mountPayloadInput;
    private final RestoreMountOutput mountOutput;
    /**
     * Passed, together with the accumulator, to the RestorePlanner built in execute.
     */
    private final BooleanIndexEntryVisitor filter;
    private final TreePath mountPoint;
    private final SecureKey backupKey;
    private final SecurityServiceProvider securityServiceProvider;
    private final CancellationToken cancellationToken;
    private final StringResource strRes;
    private final NetworkConnectionManagerFactory networkConnectionManagerFactory;


    public MountPointInclusionRootRestoreEstimationCalculation(TreePath mountPoint,
                                                               SecureKey backupKey,
                                                               SecurityServiceProvider securityServiceProvider,
                                                               BooleanIndexEntryVisitor filter,
                                                               RestoreAccumulator accumulator,
                                                               BackupMountIndexInput mountIndexInput,
                                                               BackupMountPayloadInput mountPayloadInput,
                                                               RestoreMountOutput mountOutput,
                                                               CancellationToken cancellationToken,
                                                               StringResource strRes,
                                                               NetworkConnectionManagerFactory networkConnectionManagerFactory) {
        // strRes is checked first because both the index reader and the access-denied message
        // depend on it.
        Preconditions.checkNotNull(strRes, "strRes");

        this.mountPoint = mountPoint;
        this.backupKey = backupKey;
        this.securityServiceProvider = securityServiceProvider;
        this.cancellationToken = cancellationToken;
        this.strRes = strRes;
        this.filter = filter;
        this.accumulator = accumulator;
        this.mountIndexInput = mountIndexInput;
        this.mountPayloadInput = mountPayloadInput;
        this.mountOutput = mountOutput;
        this.networkConnectionManagerFactory = networkConnectionManagerFactory;
    }

    @Override
    public String getName() {
        return String.format("%s restore estimation", mountPoint.getDisplayName());
    }

    @Override
    public RestoreAccumulator getAccumulator() {
        return accumulator;
    }

    @Override
    public void execute() {
        // Returning here skips all connections and reads when cancellation came before the start.
        if (cancellationToken.isCancelled()) {
            return;
        }

        String mountPointFullPath = mountPoint.getFullPath(Joiner.on(File.separatorChar));

        // These two close last, after the decryption service; their close methods throw no checked
        // exceptions, because execute declares none.
        try (NamedThreadScope ignored = new NamedThreadScope("Restore Mount Point " + mountPointFullPath);
             NetworkConnectionManager networkConnectionManager = networkConnectionManagerFactory.create(true)) {
            try {
                mountIndexInput.connectPath(networkConnectionManager);
                mountPayloadInput.connectPath(networkConnectionManager);
                mountOutput.connectPath(networkConnectionManager);

                // The decryption service is opened before the planner and closes only after the
                // channel and reader have closed and the total has been logged.
                try (DecryptionService decryption = securityServiceProvider.create()) {
                    // One planner sees each entry read before cancellation, so its total covers
                    // this whole mount up to that point.
                    RestorePlanner planner = new RestorePlanner(filter, accumulator);

                    try (DataPackInputChannel dataPackInputChannel =
                                 new DataPackInputChannel(
                                         IndexHeader.MAGIC,
                                         mountIndexInput.openIndexChannel(),
                                         backupKey,
                                         decryption, new ChunkIndex(mountIndexInput.openIndexChunksChannel()));
                         IndexSequentialReader indexReader = new IndexSequentialReader(
                                 new SequentialIndexDataInput(
                                         ExtraDataKeyFilter.DEFAULT,
                                         dataPackInputChannel,
                                         strRes))) {

                        // readEntry runs before the cancel check, so after cancellation one more
                        // entry may be read, but it is not visited; null marks the end of the
                        // index.
                        for (IndexEntry entry; (entry = indexReader.readEntry()) != null && !cancellationToken.isCancelled(); ) {
                            entry.accept(planner);
                        }
                    }

                    // Logged after the reader closes; after a cancellation, the total covers only
                    // the entries visited.
                    LOGGER.debug("Total payload {} bytes selected for restore from mount {}", planner.getTotalSize(), mountPointFullPath);
                }
            } catch (InterruptedIOException e) {
                // Both specific catches must come before the IOException clause, since both
                // exceptions are subclasses of it; an interruption gets its own exception type.
                throw new PayloadInterruptedException(e);
            } catch (AccessDeniedException ex) {
                // The message fills the localized access.denied.0 pattern with the mount point's
                // full path.
                throw new PayloadRestoreException(MessageFormat.format(strRes.getString("access.denied.0"), mountPoint.getFullPath(File.separator)));
            } catch (IOException e) {
                // Other I/O failures, including ones from closing the channel or reader, are
                // wrapped unchecked with their cause kept.
                throw new PayloadRestoreException(e);
            }
        }
    }
}
