/*
 * Restores one mount point by streaming its encrypted index and handing each resulting change
 * event to a restore producer. execute connects the index input, payload input and output through
 * one network connection manager, then opens decryption and the index reader. It creates the
 * output root from the index header, opens a payload lookup sized from the accumulator's
 * selection, and only then walks the events. Cancellation is checked on entry and around every
 * event, and I/O failures leave as unchecked exceptions.
 */
package com.jalvelio.restore;

import com.jalvelio.backup.BackupExtraMode;
import com.jalvelio.backup.ChangeEventProducer;
import com.jalvelio.backup.DisabledUnchangedOptimizationCheck;
import com.jalvelio.backup.MountPointDescriptor;
import com.jalvelio.backup.PayloadInterruptedException;
import com.jalvelio.backup.PayloadMissingEntryClassifier;
import com.jalvelio.backup.ScanEntryUpdater;
import com.jalvelio.change.ChangeEvent;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.thread.NamedThreadScope;
import com.jalvelio.datapack.channel.ChunkIndex;
import com.jalvelio.datapack.channel.DataPackInputChannel;
import com.jalvelio.deletions.DeletionItemChecker;
import com.jalvelio.disk.BackupMountIndexInput;
import com.jalvelio.disk.NetworkConnectionManager;
import com.jalvelio.index.IndexEntryIterator;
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
import java.util.Collections;

public class MountPointInclusionRootRestoreCalculation extends AbstractMountPointInclusionRootRestoreCalculation {
    /**
     * Shared with the payload lookup, which receives its selection total size, range list and
     * execution accumulator; getAccumulator returns this same instance.
     */
    private final RestoreAccumulator accumulator;
    private final BackupMountIndexInput mountIndexInput;
    private final BackupMountPayloadInput mountPayloadInput;
    private final RestoreMountOutput mountOutput;
    private final MountPointDescriptor mountPointDescriptor;
    private final SecureKey backupKey;
    private final SecurityServiceProvider securityServiceProvider;
    private final CancellationToken cancellationToken;
    private final StringResource strRes;
    private final DisabledUnchangedOptimizationCheck disabledUnchangedOptimizationCheck;
    private final NetworkConnectionManagerFactory networkConnectionManagerFactory;
    private final RestoreProducerFactory restoreProducerFactory;

    public MountPointInclusionRootRestoreCalculation(MountPointDescriptor mountPointDescriptor, SecureKey backupKey,
                                                     SecurityServiceProvider securityServiceProvider,
                                                     DisabledUnchangedOptimizationCheck disabledUnchangedOptimizationCheck,
                                                     RestoreAccumulator accumulator,
                                                     BackupMountIndexInput mountIndexInput,
                                                     BackupMountPayloadInput mountPayloadInput,
                                                     RestoreMountOutput mountOutput,
                                                     CancellationToken cancellationToken,
                                                     StringResource strRes,
                                                     NetworkConnectionManagerFactory networkConnectionManagerFactory,
                                                     RestoreProducerFactory restoreProducerFactory) {
        this.mountPointDescriptor = mountPointDescriptor;
        this.backupKey = backupKey;
        this.securityServiceProvider = securityServiceProvider;
        this.cancellationToken = cancellationToken;
        // strRes is checked here because execute needs it for the index reader and for the
        // access-denied message; the other arguments are stored unchecked.
        this.strRes = Preconditions.checkNotNull(strRes, "strRes");
        this.accumulator = accumulator;
        this.mountIndexInput = mountIndexInput;
        this.mountPayloadInput = mountPayloadInput;
        this.mountOutput = mountOutput;
        this.disabledUnchangedOptimizationCheck = disabledUnchangedOptimizationCheck;
        this.networkConnectionManagerFactory = networkConnectionManagerFactory;
        this.restoreProducerFactory = restoreProducerFactory;
    }

    @Override
    public String getName() {
        return String.format("%s restore", mountPointDescriptor.getPath().getDisplayName());
    }

    @Override
    public RestoreAccumulator getAccumulator() {
        return accumulator;
    }

    @Override
    public void execute() {
        // An early cancellation returns before any connection, channel or output root is created.
        if (cancellationToken.isCancelled()) {
            return;
        }

        String mountPointFullPath = mountPointDescriptor.getPath().getFullPath(Joiner.on(File.separatorChar));

        // The named thread scope and the connection manager close after everything opened inside
        // them. Because execute declares no checked exceptions, their close methods throw none,
        // and the catch clauses below do not cover them.
        try (NamedThreadScope ignored = new NamedThreadScope("Restore Mount Point " + mountPointFullPath);
             NetworkConnectionManager networkConnectionManager = networkConnectionManagerFactory.create(true)) {
            try {
                // Index, payload and output are all connected through the same manager before any
                // channel is opened from them.
                mountIndexInput.connectPath(networkConnectionManager);
                mountPayloadInput.connectPath(networkConnectionManager);
                mountOutput.connectPath(networkConnectionManager);

                // Resources close in reverse order: the reader, then the data-pack channel, then
                // the decryption service, and an IOException from closing is still caught below.
                // The channel decrypts the index with the backup key, using a chunk index read
                // from the separate chunks channel.
                try (DecryptionService decryption = securityServiceProvider.create();
                     DataPackInputChannel dataPackInputChannel =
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

                    // The header supplies the index path, which becomes the output root before any
                    // entry is restored.
                    IndexHeader indexHeader = indexReader.header();

                    mountOutput.createRoot(indexHeader.getIndexPath());

                    IndexEntryIterator indexEntries = new IndexEntryIteratorImpl(indexReader);
                    // An empty iterator stands in as the previous index and the deletion checker
                    // is empty, so events come from this index alone, with every payload classed
                    // as present.
                    ChangeEventProducer changeEvents = new ChangeEventProducer(indexEntries,
                            Collections.emptyIterator(), // No previous index
                            ScanEntryUpdater.IDENTITY,
                            disabledUnchangedOptimizationCheck,
                            BackupExtraMode.AUTO,
                            PayloadMissingEntryClassifier.ALL_PRESENT,
                            DeletionItemChecker.EMPTY); // No deletion filter required

                    // The lookup reads this mount's item data by its index and index count,
                    // decrypting with the same service and key. It reports into the accumulator's
                    // selection size, range list and execution, and it closes before the index
                    // reader.
                    try (RestoreItemDataLookup itemDataLookup =
                                 mountPayloadInput.openItemDataLookup(
                                         mountPointFullPath,
                                         mountPointDescriptor.getIndex(),
                                         mountPointDescriptor.getIndexCount(),
                                         decryption,
                                         backupKey,
                                         accumulator.getSelection().getTotalSize(),
                                         accumulator.getRangeList(),
                                         accumulator.getExecution())) {
                        RestoreProducer restoreProducer = restoreProducerFactory.create(itemDataLookup);
                        // Cancellation is checked before and after each event, so once it is set
                        // at most the current event finishes; the footer is still read after a
                        // break.
                        for (ChangeEvent changeEvent : changeEvents) {
                            if (cancellationToken.isCancelled()) {
                                break;
                            }

                            changeEvent.accept(restoreProducer);

                            if (cancellationToken.isCancelled()) {
                                break;
                            }
                        }

                        // force reading the index footer so that a corrupted index fails
                        indexReader.footer();
                    }
                }
            } catch (InterruptedIOException e) {
                // This clause and the access-denied one must come before the IOException clause,
                // since both exceptions are subclasses of IOException.
                throw new PayloadInterruptedException(e);
            } catch (AccessDeniedException ex) {
                // The message fills the localized access.denied.0 pattern with the mount's full
                // path; the caught exception is not attached.
                throw new PayloadRestoreException(MessageFormat.format(strRes.getString("access.denied.0"), mountPointDescriptor.getPath().getFullPath(File.separator)));
            } catch (IOException e) {
                // Any other I/O failure, including one from closing the readers or the lookup, is
                // wrapped unchecked with its cause kept.
                throw new PayloadRestoreException(e);
            }
        }
    }
}
