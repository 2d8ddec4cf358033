/*
 * Builds the index-entry visitor that transmits missing payloads. The constructor captures values
 * that stay fixed across calls. Each createIndexPayloadProducer call combines them with the
 * writers, readers and patcher it receives into a new TransmitMissingPayloadProducer. Every
 * producer it creates gets the same processed statistics object from the shared accumulator and
 * the same hard-link registry.
 */
package com.jalvelio.backup;

import com.jalvelio.backup.estimation.PayloadChannelMissingEntryClassifierFactory;
import com.jalvelio.backup.patching.Patcher;
import com.jalvelio.backup.payload.IntCounter;
import com.jalvelio.backup.payload.MountPointPayloadWriter;
import com.jalvelio.backup.payload.PayloadErrorResultStatsProcessorFactory;
import com.jalvelio.backup.payload.TransmitMissingPayloadProducer;
import com.jalvelio.backup.payload.TransmitPayloadResultLoggerVisitor;
import com.jalvelio.backup.statistics.BackupAccumulator;
import com.jalvelio.cache.CacheReader;
import com.jalvelio.cache.CacheWriter;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.index.IndexEntryVisitor;
import com.jalvelio.indexio.IndexOutput;
import com.jalvelio.indexio.PreviousIndexIdLookupReader;
import com.jalvelio.scan.MountInput;

import java.io.IOException;
import java.util.UUID;
import java.util.function.Function;

public class TransmitMissingPayloadProducerFactory implements IndexEntryVisitorFactory {

    private final UUID accountId;
    private final MountInput mountInput;
    /**
     * Shared by all producers this factory makes; only its processed statistics and hard-link
     * registry are read here.
     */
    private final BackupAccumulator accumulator;
    private final Function<TreePath, TreePath> redirectionFunction;
    private final StringResource strRes;
    private final PayloadChannelMissingEntryClassifierFactory payloadChannelMissingEntryClassifierFactory;
    /**
     * Asked for a new reader for each producer, built from that call's mount reader rather than
     * from the cacheReader argument.
     */
    private final CacheReaderFactory previousCacheReaderFactory;
    private final boolean localCopyEnable;

    public TransmitMissingPayloadProducerFactory(UUID accountId,
                                                 MountInput mountInput,
                                                 BackupAccumulator accumulator,
                                                 Function<TreePath, TreePath> redirectionFunction,
                                                 StringResource strRes,
                                                 PayloadChannelMissingEntryClassifierFactory payloadChannelMissingEntryClassifierFactory, // NOSONAR
                                                 CacheReaderFactory previousCacheReaderFactory, // NOSONAR
                                                 boolean localCopyEnable) {
        this.accountId = accountId;
        this.mountInput = mountInput;
        this.accumulator = accumulator;
        this.redirectionFunction = redirectionFunction;
        this.strRes = strRes;
        this.payloadChannelMissingEntryClassifierFactory = payloadChannelMissingEntryClassifierFactory;
        this.previousCacheReaderFactory = previousCacheReaderFactory;
        this.localCopyEnable = localCopyEnable;
    }

    /**
     * Nothing is caught here, so any IOException or StoragePlatformException raised while building
     * the producer's parts propagates to the caller and no producer is returned.
     */
    @Override
    public IndexEntryVisitor createIndexPayloadProducer(MountPointPayloadWriter payloadWriter,
                                                        BackupMountReader mountReader,
                                                        IndexOutput indexWriter,
                                                        CacheWriter cacheWriter,
                                                        Patcher patcher,
                                                        MissingEntryFactory missingEntryFactory,
                                                        CacheReader cacheReader,
                                                        PreviousIndexIdLookupReader listIndexIdReader) throws IOException, StoragePlatformException {
        // Each call makes fresh per-producer objects: a classifier from the factory, a
        // previous-cache reader, a counter starting at zero and a result-logging visitor with its
        // own stats processor factory. The accumulator's processed statistics are passed twice, to
        // the producer and to the logging visitor, so both work on the same object.
        return new TransmitMissingPayloadProducer(accountId,
                indexWriter,
                cacheWriter,
                cacheReader,
                mountInput,
                patcher,
                accumulator.getProcessed(),
                strRes,
                missingEntryFactory,
                payloadChannelMissingEntryClassifierFactory.create(),
                redirectionFunction,
                previousCacheReaderFactory.create(mountReader),
                listIndexIdReader,
                mountReader.getIndexReader(),
                new IntCounter(0),
                new TransmitPayloadResultLoggerVisitor(strRes, accumulator.getProcessed(), new PayloadErrorResultStatsProcessorFactory()),
                accumulator.getHardLinkRegistry(),
                localCopyEnable);
    }
}
