/*
 * Holds per-backup settings and services given once at construction, and turns them into a new
 * PayloadProducer for a mount on each createIndexPayloadProducer call. Per-mount pieces arrive as
 * call arguments: the payload writer, mount reader, index output, caches, patcher, missing-entry
 * factory and previous index id reader. The account, mount input, accumulator, redirection
 * function, remap service, local-copy flag and unselected-link evaluator are shared by every
 * producer made here. The accumulator's processed statistics are fetched both for the producer
 * itself and for the result logger visitor it receives.
 */
package com.jalvelio.backup;

import com.jalvelio.backup.patching.Patcher;
import com.jalvelio.backup.payload.IntCounter;
import com.jalvelio.backup.payload.LocalRemapService;
import com.jalvelio.backup.payload.MountPointPayloadWriter;
import com.jalvelio.backup.payload.PayloadErrorResultStatsProcessorFactory;
import com.jalvelio.backup.payload.PayloadProducer;
import com.jalvelio.backup.payload.TransmitPayloadResultLoggerVisitor;
import com.jalvelio.backup.payload.UnselectedLinkIndexEntryEvaluator;
import com.jalvelio.backup.statistics.BackupAccumulator;
import com.jalvelio.cache.CacheReader;
import com.jalvelio.cache.CacheWriter;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.indexio.IndexOutput;
import com.jalvelio.indexio.PreviousIndexIdLookupReader;
import com.jalvelio.scan.MountInput;

import java.io.IOException;
import java.util.UUID;
import java.util.function.Function;

public class PayloadProducerFactory implements IndexEntryVisitorFactory {
	private final UUID accountId;
	private final MountInput mountInput;
	private final BackupAccumulator accumulator;
	private final Function<TreePath,TreePath> redirectionFunction;
	private final StringResource strRes;
	private final LocalRemapService localRemapService;
	private final MissingEntryClassifierFactory missingEntryClassifierFactory;
	private final boolean localCopyEnable;
	private final UnselectedLinkIndexEntryEvaluator unselectedLinkIndexEntryEvaluator;

	public PayloadProducerFactory(final UUID accountId,
								  final MountInput mountInput,
								  final BackupAccumulator accumulator,
								  Function<TreePath,TreePath> redirectionFunction,
								  StringResource strRes,
								  MissingEntryClassifierFactory missingEntryClassifierFactory,
								  LocalRemapService localRemapService,
								  boolean localCopyEnable,
								  UnselectedLinkIndexEntryEvaluator unselectedLinkIndexEntryEvaluator) {
		this.accountId = accountId;
		this.mountInput = mountInput;
		this.accumulator = accumulator;
		this.redirectionFunction = redirectionFunction;
		this.strRes = strRes;
		this.localRemapService = localRemapService;
		this.missingEntryClassifierFactory = missingEntryClassifierFactory;
		this.localCopyEnable = localCopyEnable;
		this.unselectedLinkIndexEntryEvaluator = unselectedLinkIndexEntryEvaluator;
	}
	
	/**
	 * A fresh classifier is requested from the factory on every call, so its IO and storage
	 * platform failures surface here. The counter starts at zero for each producer and is not
	 * shared between mounts. The mount reader's index reader is passed as it is, including the
	 * null case that PayloadWriterFactory treats as a full payload.
	 */
	@Override
	public PayloadProducer createIndexPayloadProducer(
			MountPointPayloadWriter payloadWriter,
			BackupMountReader mountReader,
			IndexOutput indexWriter,
			CacheWriter cacheWriter,
			Patcher patcher, 
			MissingEntryFactory withMissingEntryFactory,
			CacheReader cacheReader,
			PreviousIndexIdLookupReader listIndexIdReader) throws IOException, StoragePlatformException {
		return new PayloadProducer(
			accountId,
			indexWriter,
			cacheWriter, 
			cacheReader,
			mountInput,
			patcher, 
			new IntCounter(0),
			accumulator.getProcessed(),
			strRes,
			withMissingEntryFactory,
			missingEntryClassifierFactory.getMissingEntryClassifier(),
			redirectionFunction,
			localRemapService,
			listIndexIdReader,
			mountReader.getIndexReader(),
			new TransmitPayloadResultLoggerVisitor(strRes, accumulator.getProcessed(), new PayloadErrorResultStatsProcessorFactory()),
			accumulator.getHardLinkRegistry(),
			localCopyEnable, unselectedLinkIndexEntryEvaluator);
	}
}
