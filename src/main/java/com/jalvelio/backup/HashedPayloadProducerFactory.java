/*
 * Builds the index entry visitor that drives a hashed payload pass over one mount point. Settings
 * that stay fixed for the whole backup are held from construction. Each call to
 * createIndexPayloadProducer joins them with the per-mount index writer, cache writer and reader,
 * patcher and lookup readers it is given. Each call also creates its own missing-entry classifier,
 * counter and result logger. Processed statistics and the hard link registry are read from the
 * shared accumulator on every call.
 */
package com.jalvelio.backup;

import com.jalvelio.backup.estimation.PayloadChannelMissingEntryClassifierFactory;
import com.jalvelio.backup.patching.Patcher;
import com.jalvelio.backup.payload.HashedPayloadProducer;
import com.jalvelio.backup.payload.HashedPayloadResultLoggerVisitor;
import com.jalvelio.backup.payload.IntCounter;
import com.jalvelio.backup.payload.LocalRemapService;
import com.jalvelio.backup.payload.MountPointPayloadWriter;
import com.jalvelio.backup.payload.PayloadErrorResultStatsProcessorFactory;
import com.jalvelio.backup.payload.UnselectedLinkIndexEntryEvaluator;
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

public class HashedPayloadProducerFactory implements IndexEntryVisitorFactory {
	private final UUID accountId;
	private final MountInput mountInput;
	/**
	 * Shared by every producer built here; both getProcessed and getHardLinkRegistry are read from
	 * it at each call, not cached in this factory.
	 */
	private final BackupAccumulator accumulator;
	private final Function<TreePath, TreePath> redirectionFunction;
	private final StringResource strRes;
	private final LocalRemapService localRemapService;
	/**
	 * Asked for a new classifier on each createIndexPayloadProducer call, so two producers never
	 * receive the same create() result from here.
	 */
	private final PayloadChannelMissingEntryClassifierFactory payloadChannelMissingEntryClassifierFactory;
	/**
	 * Handed unchanged to every producer built here.
	 */
	private final boolean localCopyEnable;
	private final UnselectedLinkIndexEntryEvaluator unselectedLinkIndexEntryEvaluator;

	public HashedPayloadProducerFactory(UUID accountId, MountInput mountInput, BackupAccumulator accumulator, Function<TreePath, TreePath> redirectionFunction,
										StringResource strRes, LocalRemapService localRemapService,
										PayloadChannelMissingEntryClassifierFactory payloadChannelMissingEntryClassifierFactory, boolean localCopyEnable,
										final UnselectedLinkIndexEntryEvaluator unselectedLinkIndexEntryEvaluator) {
		this.accountId = accountId;
		this.mountInput = mountInput;
		this.accumulator = accumulator;
		this.redirectionFunction = redirectionFunction;
		this.strRes = strRes;
		this.localRemapService = localRemapService;
		this.payloadChannelMissingEntryClassifierFactory = payloadChannelMissingEntryClassifierFactory;
		this.localCopyEnable = localCopyEnable;
		this.unselectedLinkIndexEntryEvaluator = unselectedLinkIndexEntryEvaluator;
	}

	@Override
	public IndexEntryVisitor createIndexPayloadProducer(MountPointPayloadWriter payloadWriter, BackupMountReader mountReader, IndexOutput indexWriter, CacheWriter cacheWriter,
			Patcher patcher, MissingEntryFactory missingEntryFactory, CacheReader cacheReader,
	        PreviousIndexIdLookupReader listIndexIdReader) throws IOException, StoragePlatformException {
		// The counter starts at zero for each producer. The logger visitor is given
		// accumulator.getProcessed() just as the producer is, plus a fresh error stats processor
		// factory. The entry reader comes from mountReader.getIndexReader() at call time.
		return new HashedPayloadProducer(accountId,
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
				localRemapService,
				listIndexIdReader,
                mountReader.getIndexReader(),
				new IntCounter(0),
                new HashedPayloadResultLoggerVisitor(strRes, accumulator.getProcessed(), new PayloadErrorResultStatsProcessorFactory()), accumulator.getHardLinkRegistry(), localCopyEnable, unselectedLinkIndexEntryEvaluator);
	}

}
