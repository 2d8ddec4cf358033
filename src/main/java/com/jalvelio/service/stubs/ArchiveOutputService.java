/*
 * Writes the result of a stub merge as an encrypted archive: a factory opens a storage-server
 * session and a local archive directory, and each mount's entries are streamed into an
 * LZ4-compressed, archive-key-encrypted index file. Committing closes those files, drops mounts
 * that received no items, and reopens each one for reading alongside a second index writer, so a
 * later pass can drop rehydrated items and renumber the rest. Uploading finishes the second
 * indexes, sends every non-empty one and then an encrypted layout listing their mounts, saves the
 * layout locally, and returns mounts that read the uploaded indexes with any missing ranges the
 * server reports. Per-category stub statistics travel between the two passes as string maps inside
 * the mount entries.
 */
package com.jalvelio.service.stubs;

import com.jalvelio.backup.BackupDate;
import com.jalvelio.backup.layout.LayoutService;
import com.jalvelio.backupset.BackupSetInfo;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.ArchiveSession;
import com.jalvelio.cloud.ArchivesManager;
import com.jalvelio.cloud.RetryManager;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.cloud.StorageServer;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.Closeables;
import com.jalvelio.common.RangeList;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.channel.EmptySeekableByteChannel;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.common.feature.FeatureType;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.datapack.channel.ChunkIndex;
import com.jalvelio.datapack.channel.DataPackOutputChannel;
import com.jalvelio.datapack.compression.Lz4ChunkCompression;
import com.jalvelio.disk.ExtraDataKeys;
import com.jalvelio.disk.StorageSystemService;
import com.jalvelio.index.IndexCommonEntry;
import com.jalvelio.index.IndexEntryIterator;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.index.IndexLinkCommonEntry;
import com.jalvelio.index.IndexNodeCommonEntry;
import com.jalvelio.index.IndexNodeEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingStartMarkerEntry;
import com.jalvelio.indexio.ExtraKeyInfo;
import com.jalvelio.indexio.IndexConventions;
import com.jalvelio.indexio.IndexDataOutputChannel;
import com.jalvelio.indexio.IndexFooter;
import com.jalvelio.indexio.IndexHeader;
import com.jalvelio.indexio.IndexOutput;
import com.jalvelio.indexio.IndexWriter;
import com.jalvelio.indexio.StrictIndexOutput;
import com.jalvelio.layout.Layout;
import com.jalvelio.layout.LayoutDetail;
import com.jalvelio.layout.MountEntry;
import com.jalvelio.layout.MountTable;
import com.jalvelio.layout.MountType;
import com.jalvelio.layout.OsDetailSupplier;
import com.jalvelio.retries.RetryManagerFactory;
import com.jalvelio.security.SecureKey;
import com.jalvelio.security.SecurityService;
import com.jalvelio.security.SecurityServiceProvider;
import com.jalvelio.service.locations.ArchiveHistoryLocation;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.progress.Progress;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.primitives.Bytes;
import com.talrotro.telemetry.TelemetrySession;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.jalvelio.cloud.CancellationCheck.delegateToCancellationTokenCheck;
import static com.jalvelio.common.Runnables.runAll;
import static com.jalvelio.service.stubs.ArchiveEntryState.ACCOUNT_MISMATCH;
import static com.jalvelio.service.stubs.ArchiveEntryState.MODIFIED_STUB;
import static com.jalvelio.service.stubs.ArchiveEntryState.NEW_STUB;
import static com.jalvelio.service.stubs.ArchiveEntryState.NOT_IN_BACKUP;
import static com.jalvelio.service.stubs.ArchiveEntryState.NOT_IN_SELECTION;
import static com.jalvelio.service.stubs.ArchiveEntryState.OLD_STUB;
import static com.jalvelio.service.stubs.ArchiveEntryState.PARTIAL_STUB;
import static com.google.common.base.Preconditions.checkState;
import static com.google.common.collect.Lists.newArrayList;
import static com.google.common.collect.Maps.newHashMap;
import static java.lang.Integer.parseInt;
import static java.lang.Long.parseLong;
import static java.nio.file.StandardOpenOption.CREATE;
import static java.nio.file.StandardOpenOption.TRUNCATE_EXISTING;
import static java.nio.file.StandardOpenOption.WRITE;
import static java.util.Collections.emptyList;
import static java.util.Collections.emptyMap;
import static java.util.Collections.singletonMap;
import static java.util.UUID.randomUUID;
import static java.util.concurrent.TimeUnit.MINUTES;
import static java.util.stream.Collectors.toList;

@Component
class ArchiveOutputService {

	private static final Logger LOGGER = LoggerFactory.getLogger(ArchiveOutputService.class);

	private final StringResource strRes;
	/**
	 * Root under which each account's archive directories are created, resolved per setting store.
	 */
	private final ArchiveHistoryLocation historyLocation;
	private final FileService fileService;
	private final SecurityServiceProvider securityServiceProvider;
	private final LayoutService layoutService;
	private final StorageSystemService storageSystemService;
	/**
	 * Reopens written index files as readable mounts, both after commit and after upload.
	 */
	private final SimpleMountService mountService;
	/**
	 * Runs the once-a-minute session keep-alive that each LiveArchiveConnection starts.
	 */
	private final ScheduledExecutorService executorService;
	/**
	 * Supplies the OS details stored in each layout.
	 */
	private final OsDetailSupplier osDetailSupplier;

	@Autowired
	ArchiveOutputService(StringResource strRes, ArchiveHistoryLocation historyLocation, FileService fileService, SecurityServiceProvider securityServiceProvider, LayoutService layoutService, StorageSystemService storageSystemService, SimpleMountService mountService, ScheduledExecutorService executorService, OsDetailSupplier osDetailSupplier) {
		this.strRes = strRes;
		this.historyLocation = historyLocation;
		this.fileService = fileService;
		this.securityServiceProvider = securityServiceProvider;
		this.layoutService = layoutService;
		this.storageSystemService = storageSystemService;
		this.mountService = mountService;
		this.executorService = executorService;
		this.osDetailSupplier = osDetailSupplier;
	}

	/**
	 * Captures the per-run options that every ArchiveOutput made by the returned factory shares.
	 * With dryRun set, commit returns empty and nothing is uploaded, though the session is still
	 * opened and index files are still written locally as mounts are filled.
	 */
	public Factory createFactory(boolean dryRun, Instant archiveTime, SettingStore settingStore, CancellationToken cancellationToken, RetryManagerFactory retryManagerFactory, Progress progressForUploading, boolean archiveMissingCheckEnabled) {
		return new Factory(dryRun, archiveTime, settingStore, cancellationToken, retryManagerFactory, progressForUploading, archiveMissingCheckEnabled);
	}

	/**
	 * Lets index writes that throw IOException be passed as lambdas or method references to
	 * failOnException, which wraps the checked exception.
	 */
	private interface WriteOperation {

		void write() throws IOException;

	}

	/**
	 * Looks up which ranges of an uploaded index the storage server reports as missing, keyed by
	 * archive date and index id.
	 */
	private interface ArchiveMissingResolver {

		RangeList getMissingFiles(long archiveDateInSeconds, UUID indexId);

		/**
		 * Used when the missing check is off: each call returns a new, empty RangeList, so every
		 * uploaded mount reports nothing missing.
		 */
		ArchiveMissingResolver EMPTY = (archiveDateInSeconds, indexId) -> new RangeList();
	}

	/**
	 * Immutable settings of one archive run, shared by every mount, builder and the layout: where
	 * files go, the archive date, the owning account, the random key that encrypts index files and
	 * the mount table, and whether paths compare case-sensitively.
	 */
	private static class ArchiveInfo {

		private final Path archivePath;
		private final Path layoutPath;
		private final long archiveDateInSeconds;
		private final UUID accountId;
		private final SecureKey archiveKey;
		private final boolean caseSensitive;

		ArchiveInfo(Path archivePath, Path layoutPath, long archiveDateInSeconds, UUID accountId, SecureKey archiveKey, boolean caseSensitive) {
			this.archivePath = archivePath;
			this.layoutPath = layoutPath;
			this.archiveDateInSeconds = archiveDateInSeconds;
			this.accountId = accountId;
			this.archiveKey = archiveKey;
			this.caseSensitive = caseSensitive;

		}

		Path getLayoutPath() {
			return layoutPath;
		}

		long getArchiveDateInSeconds() {
			return archiveDateInSeconds;
		}

		UUID getAccountId() {
			return accountId;
		}

		SecureKey getArchiveKey() {
			return archiveKey;
		}

		boolean isCaseSensitive() {
			return caseSensitive;
		}

		/**
		 * Each index file is named after its mount id, so a mount id U maps to the file U.index
		 * inside the archive directory and two mounts never share a file.
		 */
		Path getIndexPath(UUID mountId) {
			return archivePath.resolve(mountId.toString() + ".index");
		}

	}

	/**
	 * Counts and byte totals of the stubs written to one first-pass index, per category. Every
	 * category method also bumps the all-stub pair, so allStubCount always equals the sum of the
	 * seven category counts; e.g. one old stub of 100 bytes and one new stub of 50 bytes give
	 * allStubCount 2 and allStubTotal 150.
	 */
	private static class MountStatistics {

		private long allStubCount;
		private long allStubTotal;
		private long oldStubCount;
		private long oldStubTotal;
		private long offlineStubCount;
		private long offlineStubTotal;
		private long newStubCount;
		private long newStubTotal;
		private long notInBackupStubCount;
		private long notInBackupStubTotal;
		private long notInSelectionStubCount;
		private long notInSelectionStubTotal;
		private long modifiedStubCount;
		private long modifiedStubTotal;
		private long mismatchStubCount;
		private long mismatchStubTotal;

		private void allStub(long size) {
			allStubCount += 1;
			allStubTotal += size;
		}

		void oldStub(long size) {
			allStub(size);
			oldStubCount += 1;
			oldStubTotal += size;
		}

		void offlineStub(long size) {
			allStub(size);
			offlineStubCount += 1;
			offlineStubTotal += size;
		}

		void newStub(long size) {
			allStub(size);
			newStubCount += 1;
			newStubTotal += size;
		}

		void notInBackupStub(long size) {
			allStub(size);
			notInBackupStubCount += 1;
			notInBackupStubTotal += size;
		}

		void notInSelectionStub(long size) {
			allStub(size);
			notInSelectionStubCount += 1;
			notInSelectionStubTotal += size;
		}

		void modifiedStub(long size) {
			allStub(size);
			modifiedStubCount += 1;
			modifiedStubTotal += size;
		}

		void mismatchStub(long size) {
			allStub(size);
			mismatchStubCount += 1;
			mismatchStubTotal += size;
		}

		/**
		 * These key names are read back by FinalMountBuilder.init and rewritten by
		 * FinalMountBuilder.build; renaming one breaks the carry-over between passes, because a
		 * missing key there is read as zero.
		 */
		Map<String, String> build() {
			ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
			builder.put("allStubCount", Long.toString(allStubCount));
			builder.put("allStubTotal", Long.toString(allStubTotal));
			builder.put("oldStubCount", Long.toString(oldStubCount));
			builder.put("oldStubTotal", Long.toString(oldStubTotal));
			builder.put("offlineStubCount", Long.toString(offlineStubCount));
			builder.put("offlineStubTotal", Long.toString(offlineStubTotal));
			builder.put("newStubCount", Long.toString(newStubCount));
			builder.put("newStubTotal", Long.toString(newStubTotal));
			builder.put("notInBackupStubCount", Long.toString(notInBackupStubCount));
			builder.put("notInBackupStubTotal", Long.toString(notInBackupStubTotal));
			builder.put("notInSelectionStubCount", Long.toString(notInSelectionStubCount));
			builder.put("notInSelectionStubTotal", Long.toString(notInSelectionStubTotal));
			builder.put("modifiedStubCount", Long.toString(modifiedStubCount));
			builder.put("modifiedStubTotal", Long.toString(modifiedStubTotal));
			builder.put("mismatchStubCount", Long.toString(mismatchStubCount));
			builder.put("mismatchStubTotal", Long.toString(mismatchStubTotal));
			return builder.build();
		}

	}

	/**
	 * First-pass writer for one mount. It receives the merge calculation's events in stream order
	 * and writes them to its own index file; the file is only complete once addMountEnd has run
	 * and close has been called, which commit does before reopening it for reading.
	 */
	private class Mount implements ArchiveOutput.Mount, ArchiveInput.MountInfo, Closeable {

		private final ArchiveInfo archiveInfo;
		private final Path indexPath;
		private final UUID indexId;
		private final TreePath mountPath;
		private final IndexOutput writer;
		private final MountStatistics statistics = new MountStatistics();
		/**
		 * Number of items written so far; it doubles as the next item id and as the emptiness test
		 * used by commit.
		 */
		private int itemCount = 0;
		/**
		 * Counts stubs the merge dropped; they are not written, and the count only decides whether
		 * commit logs an emptied mount.
		 */
		private int removedItemCount = 0;

		public Mount(ArchiveInfo archiveInfo, Path indexPath, UUID indexId, TreePath mountPath, IndexOutput writer) {
			this.archiveInfo = archiveInfo;
			this.indexPath = indexPath;
			this.indexId = indexId;
			this.mountPath = mountPath;
			this.writer = writer;
		}

		/**
		 * Ids start at 0 and grow by one per written item, so a finished index holds ids 0 to
		 * itemCount-1 in write order. FinalMountBuilder.writeItem relies on this contiguity when
		 * it renumbers.
		 */
		private int getNextItemId() {
			return itemCount++;
		}

		boolean isEmpty() {
			return itemCount == 0;
		}

		boolean entriesRemoved() {
			return removedItemCount > 0;
		}

		@Override
		public TreePath getMountPath() {
			return mountPath;
		}

		@Override
		public UUID getIndexId() {
			return indexId;
		}

		@Override
		public Path getIndexPath() {
			return indexPath;
		}

		/**
		 * Must be the first event. The header carries the mount id, account, case sensitivity,
		 * archive date, the host OS name and one default backup set, and declares only the
		 * MINIMAL_STUB_INFO extra keys, matching the filtering applied to every later entry. A
		 * root mount path is stored as the empty path.
		 */
		@Override
		public void addMountStart(MergeCalculation.MountStart mountStart) {
			UUID backupSetId = new UUID(0, 0);
			ImmutableList<BackupSetInfo> backupSetInfoList = ImmutableList.of(new BackupSetInfo("Default", backupSetId, ExtraMap.empty()));
			ImmutableList.Builder<ExtraKeyInfo> keys = ImmutableList.builder();
			for (String key : ExtraDataKeys.MINIMAL_STUB_INFO) {
				keys.add(new ExtraKeyInfo(key, false));
			}
			failOnException(() -> writer.writeHeader(new IndexHeader(indexId, archiveInfo.getAccountId(), "filename", archiveInfo.isCaseSensitive(), IndexConventions.isRootNode(mountPath) ? mountPath.empty() : mountPath, archiveInfo.getArchiveDateInSeconds(), System.getProperty("os.name"), ImmutableList.of("STANDARD"), keys.build(), ExtraMap.empty(), backupSetId, backupSetInfoList)));
		}

		/**
		 * Assigns the next sequential id and the entry state, then strips extra data to the
		 * minimal stub keys before writing.
		 */
		private void writeItem(IndexItemCommonEntry item, ArchiveEntryState state) throws IOException {
			writer.writeItem(filterExtraMap(item
					.id(getNextItemId())
					.state(state.indexEntryState())));
		}

		@Override
		public void addOldStub(MergeCalculation.OldStub stub) {
			// Every old stub counts towards the old-stub statistics, except those routed to
			// rehydration, not-in-backup or not-in-selection. Those are counted under the
			// category matching their written state.
			ArchiveEntryState state;
			switch (stub.getState()) {
				case KEEP :
					state = OLD_STUB;
					statistics.oldStub(stub.getItem().getThumbprint().getSize());
					break;
				case RECLAIM_STUB :
					state = PARTIAL_STUB;
					statistics.oldStub(stub.getItem().getThumbprint().getSize());
					break;
				case REHYDRATE_EXISTING_STUBS :
					state = MODIFIED_STUB;
					statistics.modifiedStub(stub.getItem().getThumbprint().getSize());
					break;
				case REHYDRATE_EXISTING_STUBS_NOT_FOUND_IN_BACKUP :
					state = NOT_IN_BACKUP;
					statistics.notInBackupStub(stub.getItem().getThumbprint().getSize());
					break;
				case REHYDRATE_EXISTING_STUBS_NOT_FOUND_IN_SELECTION :
					state = NOT_IN_SELECTION;
					statistics.notInSelectionStub(stub.getItem().getThumbprint().getSize());
					break;
				default :
					throw new IllegalStateException("unknown stub state: " + stub.getState());
			}
			failOnException(() -> writeItem(stub.getItem(), state));
		}

		/**
		 * Offline stubs are written with the OLD_STUB state but tallied in their own offline
		 * category.
		 */
		@Override
		public void addOfflineStub(MergeCalculation.OfflineStub stub) {
			failOnException(() -> writeItem(stub.getItem(), OLD_STUB));
			statistics.offlineStub(stub.getItem().getThumbprint().getSize());
		}

		@Override
		public void addNewStub(MergeCalculation.NewStub stub) {
			failOnException(() -> writeItem(stub.getItem(), NEW_STUB));
			statistics.newStub(stub.getItem().getThumbprint().getSize());
		}

		/**
		 * The written state depends on whether the stub was picked for rehydration (MODIFIED_STUB)
		 * or not (OLD_STUB), but the size is counted as modified in both cases.
		 */
		@Override
		public void addModifiedStub(MergeCalculation.ModifiedStub stub) {
			failOnException(() -> writeItem(stub.getItem(), stub.isSelectedForRehydration() ? MODIFIED_STUB : OLD_STUB));
			statistics.modifiedStub(stub.getItem().getThumbprint().getSize());
		}

		@Override
		public void addMismatchStub(MergeCalculation.MismatchStub stub) {
			failOnException(() -> writeItem(stub.getItem(), ACCOUNT_MISMATCH));
			statistics.mismatchStub(stub.getItem().getThumbprint().getSize());
		}

		/**
		 * Removed stubs leave no entry in the index; only the count is kept, so commit can log
		 * when a mount lost all its items.
		 */
		@Override
		public void addRemovedStub(MergeCalculation.RemovedStub removedStub) {
			removedItemCount++;
		}

		@Override
		public void addNode(MergeCalculation.Node node) {
			failOnException(() -> writer.writeNode(filterExtraMap(node.getNode())));
		}

		@Override
		public void addLink(MergeCalculation.Link link) {
			failOnException(() -> writer.writeLink(filterExtraMap(link.getLink())));
		}

		/**
		 * Listing-start markers get the same minimal-key filtering as items, nodes and links; the
		 * end markers pass no entry to filter.
		 */
		@Override
		public void addNodeListingStart(MergeCalculation.NodeListingStart nodeListingStart) {
			failOnException(() -> {
				IndexNodeListingStartMarkerEntry marker = nodeListingStart.getMarker();
				writer.writeNodeListingStart(marker.extra(marker.getExtra().filterKeys(ExtraDataKeys.MINIMAL_STUB_INFO::contains)));

			});
		}

		@Override
		public void addNodeListingEnd(MergeCalculation.NodeListingEnd nodeListingEnd) {
			failOnException(writer::writeNodeListingEnd);
		}

		@Override
		public void addNodeEnd(MergeCalculation.NodeEnd nodeEnd) {
			failOnException(writer::writeNodeEnd);
		}

		/**
		 * Terminates the entry stream and writes an empty footer; the file stays open until close.
		 */
		@Override
		public void addMountEnd(MergeCalculation.MountEnd mountEnd) {
			failOnException(() -> {
				writer.writeEndOfEntries();
				writer.writeFooter(new IndexFooter(ExtraMap.empty()));
			});
		}

		/**
		 * Keeps only extra keys listed in MINIMAL_STUB_INFO, so every entry matches the keys the
		 * header declares. The unchecked cast assumes extra() returns an entry of the same type it
		 * was called on.
		 */
		private <T extends IndexCommonEntry> T filterExtraMap(T entry) {
			return (T) entry.extra(entry.getExtra().filterKeys(ExtraDataKeys.MINIMAL_STUB_INFO::contains));
		}

		/**
		 * Produces the interim mount entry for commit: a single-element path counts as a ROOT
		 * mount, anything else as RELATIVE. FinalMountBuilder later reads back only its type and
		 * statistics map.
		 */
		public MountEntry build() {
			return new MountEntry(mountPath.getElementCount() == 1 ? MountType.ROOT : MountType.RELATIVE, mountPath, indexId, statistics.build(), 0, emptyList(), emptyMap());
		}

		/**
		 * Turns an IOException into an unchecked ArchiveWritingException naming this mount, since
		 * these callbacks declare no checked exceptions.
		 */
		private void failOnException(WriteOperation operation) {
			try {
				operation.write();
			} catch (IOException ex) {
				throw new ArchiveWritingException(mountPath, ex);
			}
		}

		/**
		 * Commit calls this before reopening the file, and Output.close calls it again on
		 * teardown.
		 */
		@Override
		public void close() throws IOException {
			writer.close();
		}

	}

	/**
	 * Builds one ArchiveOutput per account and storage server, all sharing the run options held
	 * here.
	 */
	private class Factory implements ArchiveOutput.Factory{

		private final boolean dryRun;
		private final Instant archiveTime;
		private final SettingStore settingStore;
		private final CancellationToken cancellationToken;
		private final RetryManagerFactory retryManagerFactory;
		private final Progress progressForUploading;
		private final boolean archiveMissingCheckEnabled;


		private Factory(boolean dryRun, Instant archiveTime, SettingStore settingStore, CancellationToken cancellationToken, RetryManagerFactory retryManagerFactory, Progress progressForUploading, boolean archiveMissingCheckEnabled) {
			this.dryRun = dryRun;
			this.archiveTime = archiveTime;
			this.settingStore = settingStore;
			this.cancellationToken = cancellationToken;
			this.retryManagerFactory = retryManagerFactory;
			this.progressForUploading = progressForUploading;
			this.archiveMissingCheckEnabled = archiveMissingCheckEnabled;
		}

		/**
		 * Order matters: the local archive directory and random archive key come first, because
		 * the transport key request and the session both use its archive date. Any storage failure
		 * while preparing becomes an ArchiveOutputPreparationException, and the directory created
		 * in the first step is not removed here.
		 */
		@Override
		public ArchiveOutput create(AccountCredentials credentials, StorageServer storageServer) {
			ArchiveInfo archiveInfo = prepareArchive(credentials.getAccountId());
			RetryManager retryManager = retryManagerFactory.create();
			SecureKey transportKey = getTransportKey(archiveInfo, credentials, storageServer, retryManager);
			// The account's encryption key and the server-issued transport key are both later used
			// by LayoutFactory to build the layout's key table.
			LayoutFactory layoutFactory = createLayoutFactory(archiveInfo, SecureKey.fromString(credentials.getEncryptionKey()), transportKey);
			ArchivesManager archivesManager = storageServer.getArchivesManager();
			ArchiveConnection connection;
			try {
				// The session is opened for the archive date, and the connection's constructor
				// immediately schedules its keep-alive.
				connection = new LiveArchiveConnection(archivesManager.createSession(credentials, archiveInfo.getArchiveDateInSeconds(), retryManager, delegateToCancellationTokenCheck(cancellationToken), TelemetrySession.NO_OP), retryManager, cancellationToken, TelemetrySession.NO_OP);
			} catch (IOException | StoragePlatformException ex) {
				throw new ArchiveOutputPreparationException(ex);
			}
			ArchiveMissingResolver archiveMissingResolver = createArchiveMissingResolver(credentials, archivesManager);
			return new Output(dryRun, archiveInfo, connection, progressForUploading, layoutFactory, archiveMissingResolver);
		}

		/**
		 * Chooses per output whether uploaded mounts ask the server for missing ranges; the choice
		 * is logged, as a warning when the check is off.
		 */
		private ArchiveMissingResolver createArchiveMissingResolver(AccountCredentials credentials, ArchivesManager archivesManager) {
			if (archiveMissingCheckEnabled) {
				LOGGER.debug(strRes.format("stublet.archive.missing.check.enabled"));
				return new StoragePlatformArchiveMissingResolver(credentials, archivesManager);
			} else {
				LOGGER.warn(strRes.format("stublet.archive.missing.check.disabled"));
				return ArchiveMissingResolver.EMPTY;
			}
		}

		/**
		 * Fetches the transport key for this archive date from the storage server, with the given
		 * retry manager and a cancellation check built from the token.
		 */
		private SecureKey getTransportKey(ArchiveInfo archiveInfo, AccountCredentials credentials, StorageServer storageServer, RetryManager retryManager) {
			try {
				return new SecureKey(storageServer.getArchivesManager().getTransportKey(credentials, archiveInfo.getArchiveDateInSeconds(), retryManager, delegateToCancellationTokenCheck(cancellationToken), TelemetrySession.NO_OP));
			} catch (IOException | StoragePlatformException ex) {
				throw new ArchiveOutputPreparationException(ex);
			}
		}

		private LayoutFactory createLayoutFactory(ArchiveInfo archiveInfo, SecureKey encryptionKey, SecureKey transportKey) {
			return new LayoutFactory(archiveInfo, encryptionKey, transportKey);
		}

		/**
		 * Creates a fresh random archive key per output, using a SecurityService that is closed
		 * right after. The archive lives at <history root>/<accountId>/<date text>, with its
		 * layout at <date text>.layout inside it, so two outputs for the same account and archive
		 * time share a directory and a layout path.
		 */
		private ArchiveInfo prepareArchive(UUID accountId) {
			SecureKey archiveKey;
			try (SecurityService securityService = securityServiceProvider.create()) {
				archiveKey = securityService.createRandomKey();
			}
			BackupDate archiveDate = new BackupDate(archiveTime);
			long archiveDateInSeconds = archiveDate.getDateInSeconds();
			String archiveDateText = archiveDate.asString();
			Path archivePath = prepareArchivePath(historyLocation.resolvePath(settingStore).resolve(accountId.toString()).resolve(archiveDateText));
			Path layoutPath = archivePath.resolve(archiveDateText + ".layout");
			return new ArchiveInfo(archivePath, layoutPath, archiveDateInSeconds, accountId, archiveKey, storageSystemService.getTreePathFactory().isCaseSensitive());
		}

		/**
		 * Creates the directory and any missing parents; the path returned by the file service is
		 * the one ArchiveInfo stores.
		 */
		private Path prepareArchivePath(Path archivePath) {
			try {
				return fileService.createDirectories(archivePath);
			} catch (IOException ex) {
				throw new ArchiveOutputPreparationException(archivePath, ex);
			}
		}

	}

	/**
	 * Live session wrapper: every upload call passes the shared retry manager and a cancellation
	 * check built from the token, while a background task keeps the session alive.
	 */
	private class LiveArchiveConnection implements ArchiveConnection {

		private final ArchiveSession session;
		private final RetryManager retryManager;
		private final CancellationToken cancellationToken;
		private final TelemetrySession telemetrySession;
		private final ScheduledFuture<?> future;
		private boolean stopped;

		LiveArchiveConnection(ArchiveSession session, RetryManager retryManager, CancellationToken cancellationToken, TelemetrySession telemetrySession) {
			this.session = session;
			this.retryManager = retryManager;
			this.cancellationToken = cancellationToken;
			this.telemetrySession = telemetrySession;
			// Starts immediately and then runs one minute after each previous touch ends; because
			// touch catches its own exceptions, a failing touch does not end the schedule.
			this.future = executorService.scheduleWithFixedDelay(this::touch, 0, 1, MINUTES);
		}

		@Override
		public void sendLayout(byte[] layoutData) throws IOException, StoragePlatformException {
			session.sendLayout(layoutData, retryManager, delegateToCancellationTokenCheck(cancellationToken), telemetrySession);
		}

		@Override
		public void sendIndex(Path indexPath, int payloadIndex, int payloadCount) throws IOException, StoragePlatformException {
			session.sendIndex(indexPath, payloadIndex, payloadCount, retryManager, delegateToCancellationTokenCheck(cancellationToken), telemetrySession);
		}

		/**
		 * Returns early once close has marked the connection stopped; a failed touch is only
		 * logged, so uploads carry on.
		 */
		private void touch() {
			if (stopped) {
				return;
			}
			try {
				session.touch(telemetrySession);
			} catch (IOException | StoragePlatformException ex) {
				LOGGER.warn(strRes.getString("stublet.could.not.update.session"), ex);
			}
		}

		/**
		 * Cancels the keep-alive without interrupting a touch in progress, then closes the session
		 * in the finally block so it is closed even if cancelling throws.
		 */
		@Override
		public void close() throws IOException, StoragePlatformException {
			try {
				if (future != null) {
					future.cancel(false);
				}
				stopped = true;
			} finally {
				session.close();
			}
		}

	}

	/**
	 * Queries the storage server for the missing ranges of one uploaded index; a failure becomes
	 * an ArchiveInputPreparationException, which aborts upload after the layout has already been
	 * sent and saved.
	 */
	private class StoragePlatformArchiveMissingResolver implements ArchiveMissingResolver {

		private final AccountCredentials credentials;
		private final ArchivesManager archivesManager;

		StoragePlatformArchiveMissingResolver(AccountCredentials credentials, ArchivesManager archivesManager) {
			this.credentials = credentials;
			this.archivesManager = archivesManager;
		}

		@Override
		public RangeList getMissingFiles(long archiveDateInSeconds, UUID indexId) {
			try {
				return archivesManager.getMissingFiles(credentials, archiveDateInSeconds, indexId, TelemetrySession.NO_OP);
			} catch (IOException | StoragePlatformException ex) {
				throw new ArchiveInputPreparationException(ex);
			}
		}

	}

	/**
	 * One archive being written. It tracks every first-pass Mount and every second-pass
	 * FinalMountBuilder it opens, so close can release them all whether or not commit or upload
	 * ran.
	 */
	private class Output implements ArchiveOutput {

		private final boolean dryRun;
		private final ArchiveInfo archiveInfo;
		private final LayoutFactory layoutFactory;
		private final ArchiveConnection connection;
		private final Progress progressForUploading;
		private final ArchiveMissingResolver archiveMissingResolver;
		/**
		 * These builders are read with build() more than once, in commit and in close, each call
		 * giving a list of everything added so far.
		 */
		private final ImmutableList.Builder<ArchiveOutputService.Mount> mounts = ImmutableList.builder();
		private final ImmutableList.Builder<FinalMountBuilder> builders = ImmutableList.builder();

		Output(boolean dryRun, ArchiveInfo archiveInfo, ArchiveConnection connection, Progress progressForUploading, LayoutFactory layoutFactory, ArchiveMissingResolver archiveMissingResolver) {
			this.dryRun = dryRun;
			this.archiveInfo = archiveInfo;
			this.progressForUploading = progressForUploading;
			this.layoutFactory = layoutFactory;
			this.connection = connection;
			this.archiveMissingResolver = archiveMissingResolver;
		}

		/**
		 * Opens a new index file named by a random mount id, truncating any existing file, and
		 * stacks the writers: file channel, a data-pack channel that compresses with LZ4 and
		 * encrypts with the archive key, the index data channel, the index writer and a
		 * StrictIndexOutput on top. The mount is registered before it is returned, so close covers
		 * it even if it is never committed.
		 */
		@Override
		public ArchiveOutput.Mount createMount(TreePath mountPath) throws IOException {
			UUID mountId = randomUUID();
			Path indexPath = archiveInfo.getIndexPath(mountId);
			ChunkIndex chunkIndex = new ChunkIndex(new EmptySeekableByteChannel(), 0, 8);
			SeekableByteChannel channel = fileService.newByteChannel(indexPath, CREATE, TRUNCATE_EXISTING, WRITE);
			DataPackOutputChannel indexOutputChannel = new DataPackOutputChannel(IndexHeader.MAGIC, channel, new Lz4ChunkCompression(), archiveInfo.getArchiveKey(), securityServiceProvider.create(), chunkIndex);
			IndexOutput indexWriter = new StrictIndexOutput(new IndexWriter(new IndexDataOutputChannel(indexOutputChannel)));
			ArchiveOutputService.Mount mount = new ArchiveOutputService.Mount(archiveInfo, indexPath, mountId, mountPath, indexWriter);
			mounts.add(mount);
			return mount;
		}

		/**
		 * Same writer stack as createMount, for the second-pass index of a committed mount, under
		 * a new random id and file name. The builder is registered before init writes the header,
		 * so close releases the file even if init fails.
		 */
		private FinalMountBuilder createFinalMountBuilder(TreePath mountPath, MountEntry interimMount) {
			try {
				UUID mountId = randomUUID();
				Path indexPath = archiveInfo.getIndexPath(mountId);
				ChunkIndex chunkIndex = new ChunkIndex(new EmptySeekableByteChannel(), 0, 8);
				SeekableByteChannel channel = fileService.newByteChannel(indexPath, CREATE, TRUNCATE_EXISTING, WRITE);
				DataPackOutputChannel indexOutputChannel = new DataPackOutputChannel(IndexHeader.MAGIC, channel, new Lz4ChunkCompression(), archiveInfo.getArchiveKey(), securityServiceProvider.create(), chunkIndex);
				IndexOutput writer = new StrictIndexOutput(new IndexWriter(new IndexDataOutputChannel(indexOutputChannel)));
				FinalMountBuilder builder = new FinalMountBuilder(interimMount, archiveInfo, mountId, mountPath, indexPath, writer);
				builders.add(builder);
				builder.init();
				return builder;
			} catch (IOException ex) {
				throw new ArchiveWritingException(mountPath, ex);
			}
		}

		/**
		 * Closes the first-pass writer so the file can be read back; it runs inside the commit
		 * stream, so a failure aborts commit with ArchiveWritingException.
		 */
		private ArchiveOutputService.Mount prepareMountForUpload(ArchiveOutputService.Mount mount) {
			try {
				mount.close();
				return mount;
			} catch (IOException ex) {
				throw new ArchiveWritingException(mount.getMountPath(), ex);
			}
		}

		/**
		 * Keeps mounts with at least one written item. An empty mount that had removed stubs is
		 * logged as removed; one that never had any is dropped silently.
		 */
		private boolean identifyNonEmptyMount(ArchiveOutputService.Mount mount) {
			if (!mount.isEmpty()) {
				return true;
			}
			if (mount.entriesRemoved()) {
				LOGGER.info(strRes.format("stublet.removing.empty.mount.0", mount.getMountPath().getDisplayPath(File.separator)));
			}
			return false;
		}

		/**
		 * Dry runs stop here with no interim archive. Otherwise every mount is closed first, even
		 * empty ones, and only non-empty mounts go on; e.g. mount A with 3 items, B with 0 items
		 * and 2 removed stubs, and C with nothing give an interim archive of A alone and one log
		 * line for B.
		 */
		@Override
		public Optional<InterimArchive> commit() {
			if (dryRun) {
				return Optional.empty();
			}

			List<ArchiveOutputService.Mount> mounts = this.mounts
					.build()
					.stream()
					.map(this::prepareMountForUpload)
					.filter(this::identifyNonEmptyMount)
					.collect(toList());
			return Optional.of(createInterimArchive(archiveInfo.getArchiveDateInSeconds(), archiveInfo.getArchiveKey(), mounts, connection, progressForUploading));
		}

		/**
		 * Closes every mount and builder ever created, then the connection in the finally block so
		 * the session ends even if closing an index fails.
		 */
		@Override
		public void close() throws IOException, StoragePlatformException {
			try {
				List<Closeable> list = newArrayList();
				list.addAll(mounts.build());
				list.addAll(builders.build());
				Closeables.close(list);
			} finally {
				connection.close();
			}
		}

		/**
		 * For each kept mount it builds the interim entry, opens the second-pass builder, which
		 * writes its header, and reopens the first-pass index for reading with the archive key.
		 * The returned archive shares this output's connection and missing resolver.
		 */
		InterimArchive createInterimArchive(long archiveDateInSeconds, SecureKey archiveKey, List<ArchiveOutputService.Mount> mounts, ArchiveConnection connection, Progress progressForUploading) {
			ImmutableList.Builder<InterimMount> list = ImmutableList.builder();
			for (ArchiveOutputService.Mount mount : mounts) {
				FinalMountBuilder builder = createFinalMountBuilder(mount.getMountPath(), mount.build());
				list.add(new InterimMount(mountService.create(mount.getMountPath(), mount.getIndexPath(), archiveKey), builder));
			}
			return new Archive(archiveDateInSeconds, archiveKey, list.build(), connection, progressForUploading, archiveMissingResolver);
		}
		/**
		 * Interim archive returned by commit: it exposes each mount's first-pass entries alongside
		 * its FinalMountOutput, and upload finishes and sends those outputs.
		 */
		private class Archive implements InterimArchive{

			private final long archiveDateInSeconds;
			private final SecureKey archiveKey;
			private final List<InterimMount> mounts;
			private final ArchiveConnection connection;
			private final Progress progressForUploading;
			private ArchiveMissingResolver missingResolver;

			Archive(long archiveDateInSeconds, SecureKey archiveKey, List<InterimMount> mounts, ArchiveConnection connection, Progress progressForUploading, ArchiveMissingResolver missingResolver) {
				this.archiveDateInSeconds = archiveDateInSeconds;
				this.archiveKey = archiveKey;
				this.mounts = mounts;
				this.connection = connection;
				this.progressForUploading = progressForUploading;
				this.missingResolver = missingResolver;
			}

			@Override
			public List<? extends InterimArchive.Mount> getMounts() {
				return mounts;
			}

			/**
			 * Each builder is finished first, which writes its footer and closes its file; mounts
			 * whose stub count reached zero are then skipped, so they appear neither in the upload
			 * nor in the layout. The progress total is the layout size plus the byte size of every
			 * uploaded index.
			 */
			@Override
			public ArchiveInput upload() {
				List<FinalMount> finalMounts = newArrayList();
				for (InterimMount mount : mounts) {
					finalMounts.add(mount.getFinalMountOutput().build());
				}
				List<FinalMount> uploadList = newArrayList();
				for (FinalMount mount : finalMounts) {
					if (mount.isEmpty()) {
						continue;
					}
					uploadList.add(mount);
				}
				ImmutableList.Builder<MountEntry> layoutList = ImmutableList.builder();
				for (FinalMount mount : uploadList) {
					layoutList.add(mount.getMountEntry());
				}
				byte[] layoutContent;
				try {
					layoutContent = getLayoutContent(layoutList.build());
				} catch (IOException ex) {
					throw new ArchiveOutputUploadException(ex);
				}
				long total = layoutContent.length;
				long position = 0;
				Map<FinalMount, Long> indexSizeMap = Maps.newHashMap();
				for (FinalMount mount : uploadList) {
					long size = getFileSize(mount.getIndexPath());
					indexSizeMap.put(mount, size);
					total += size;
				}
				progressForUploading.reset(total);
				// mountIndex advances only after a successful send, and any failure throws, so
				// indexes go up strictly in order. Each send carries its position and the number
				// of indexes; e.g. with 3 final mounts where the second is empty, two indexes go
				// up as 0 of 2 and 1 of 2.
				for (int mountIndex = 0; mountIndex < uploadList.size(); ) {
					FinalMount mount = uploadList.get(mountIndex);
					try {
						connection.sendIndex(mount.getIndexPath(), mountIndex, uploadList.size());
						// position accumulates here, but progress is reported only once, after the
						// layout is sent.
						position += indexSizeMap.get(mount);
						mountIndex++;
					} catch (IOException | StoragePlatformException ex) {
						throw new ArchiveOutputUploadException(ex);
					}
				}
				// The layout is sent only after every index, so it never lists a mount whose index
				// has not been sent.
				try {
					connection.sendLayout(layoutContent);
					position += layoutContent.length;
					progressForUploading.update(position);
				} catch (IOException | StoragePlatformException ex) {
					throw new ArchiveOutputUploadException(ex);
				}
				// The local copy of the layout is written only after the server accepted it.
				try {
					fileService.write(archiveInfo.getLayoutPath(), layoutContent);
				} catch (IOException ex) {
					throw new ArchiveOutputUploadException(ex);
				}
				// Each uploaded mount reads its finished second-pass index with the archive key
				// and carries the ranges the resolver reports for its index id; with the check
				// disabled those ranges are empty.
				List<UploadedMount> uploadedMounts = newArrayList();
				for (FinalMount mount : uploadList) {
					uploadedMounts.add(new UploadedMount(mountService.create(mount.getMountEntry().getPath(), mount.getIndexPath(), archiveKey), missingResolver.getMissingFiles(archiveDateInSeconds, mount.getMountEntry().getIndexId())));
				}
				return new UploadedArchive(uploadedMounts);
			}

			/**
			 * Turns the uploaded mounts' entries into a Layout with an encrypted mount table and
			 * serializes it through the layout service.
			 */
			private byte[] getLayoutContent(ImmutableList<MountEntry> mounts) throws IOException {
				return layoutService.layoutBytes(layoutFactory.create(mounts));
			}

			private long getFileSize(Path path) {
				try {
					return fileService.size(path);
				} catch (IOException ex) {
					throw new ArchiveOutputUploadException(ex);
				}
			}

			/**
			 * Closes each interim mount, which releases both its reader and its builder.
			 */
			@Override
			public void close() {
				runAll(mounts, m -> m::close);
			}
		}

	}

	/**
	 * Builds the layout: a key table from the archive key and the account encryption and transport
	 * keys, plus the mount table encrypted under the archive key.
	 */
	private class LayoutFactory {

		private final ArchiveInfo archiveInfo;
		private final SecureKey encryptionKey;
		private final SecureKey transportKey;

		LayoutFactory(ArchiveInfo archiveInfo, SecureKey encryptionKey, SecureKey transportKey) {
			this.archiveInfo = archiveInfo;
			this.encryptionKey = encryptionKey;
			this.transportKey = transportKey;
		}

		/**
		 * The mount table is encrypted in place with GCM under the archive key, using a fresh IV
		 * and a 16-byte tag buffer, and stored as IV, then tag, then ciphertext; a reader must
		 * split the bytes in that order. The layout records the ARCHIVE feature and the OS details
		 * from osDetailSupplier.
		 */
		Layout create(ImmutableList<MountEntry> mounts) throws IOException {
			try (SecurityService securityService = securityServiceProvider.create()) {
				byte[] keyTable = securityService.encryptKeyTable(archiveInfo.getArchiveKey(), ImmutableList.of(encryptionKey, transportKey));
				byte[] mountTableIv = securityService.nextIvGCM(new byte[12]);
				byte[] mountTableTag = new byte[16];
				byte[] mountTable = MountTable.toByteArray(mounts);
				securityService.encryptGCM(archiveInfo.getArchiveKey(), mountTableIv, mountTableTag, mountTable, 0, mountTable.length, mountTable, 0);
				return new Layout(archiveInfo.getAccountId(), archiveInfo.getArchiveDateInSeconds(), new UUID(0, 0), archiveInfo.isCaseSensitive(), new LayoutDetail(singletonMap(FeatureType.ARCHIVE.getId(), FeatureType.ARCHIVE.getName()), emptyMap(), osDetailSupplier.get()), keyTable, Bytes.concat(mountTableIv, mountTableTag, mountTable));
			}
		}

	}

	/**
	 * Interim mount view: entries come from the reopened first-pass index, and the missing list is
	 * always empty since nothing has been uploaded yet.
	 */
	private static class InterimMount implements InterimArchive.Mount {

		private final SimpleMountService.Input mountInput;
		private final FinalMountBuilder finalMountBuilder;
		private final RangeList missingList;

		InterimMount(SimpleMountService.Input mountInput, FinalMountBuilder finalMountBuilder) {
			this.mountInput = mountInput;
			this.finalMountBuilder = finalMountBuilder;
			missingList = new RangeList();
		}

		@Override
		public TreePath getPath() {
			return mountInput.getPath();
		}

		@Override
		public IndexEntryIterator getEntries() {
			return mountInput.getEntries();
		}

		@Override
		public RangeList.Query getMissing() {
			return missingList.newSequentialQuery();
		}

		@Override
		public FinalMountBuilder getFinalMountOutput() {
			return finalMountBuilder;
		}

		/**
		 * Closes the reader first and the builder in the finally block, so the second-pass file is
		 * released even if the reader fails to close.
		 */
		@Override
		public void close() {
			try {
				mountInput.close();
			} finally {
				finalMountBuilder.close();
			}
		}

	}

	/**
	 * Second-pass writer for one mount. It starts from the interim statistics, lowers the counts
	 * for each item passed to removeItem, renumbers the remaining items so ids stay contiguous,
	 * and reports a mount whose stub count falls to zero as empty.
	 */
	private class FinalMountBuilder implements InterimArchive.FinalMountOutput, Closeable{

		private MountEntry interimMount;
		private final ArchiveInfo archiveInfo;
		private final UUID mountId;
		private final TreePath mountPath;
		private final Path indexPath;
		private final IndexOutput writer;

		private int allStubCount;
		private long allStubTotal;
		private int notInBackupStubCount;
		private long notInBackupStubTotal;
		private int notInSelectionStubCount;
		private long notInSelectionStubTotal;
		private int modifiedStubCount;
		private long modifiedStubTotal;
		private int mismatchStubCount;
		private long mismatchStubTotal;
		private int rehydratedCount;
		private long rehydratedTotal;
		/**
		 * Next id to assign in the new index.
		 */
		private int lastItemId = 0;

		FinalMountBuilder(MountEntry interimMount, ArchiveInfo archiveInfo, UUID mountId, TreePath mountPath, Path indexPath, IndexOutput writer) {
			this.interimMount = interimMount;
			this.archiveInfo = archiveInfo;
			this.mountId = mountId;
			this.mountPath = mountPath;
			this.indexPath = indexPath;
			this.writer = writer;
		}

		/**
		 * Must run before any write. It loads the counts from the interim statistics, counts as
		 * int and totals as long, with a missing key read as zero, then writes a header like the
		 * first pass's but with this builder's own mount id.
		 */
		public void init() {
			Map<String, String> statistics = interimMount.getMountStatistics();
			allStubCount = parseInt(statistics.getOrDefault("allStubCount", "0"));
			allStubTotal = parseLong(statistics.getOrDefault("allStubTotal", "0"));
			notInBackupStubCount = parseInt(statistics.getOrDefault("notInBackupStubCount", "0"));
			notInBackupStubTotal = parseLong(statistics.getOrDefault("notInBackupStubTotal", "0"));
			notInSelectionStubCount = parseInt(statistics.getOrDefault("notInSelectionStubCount", "0"));
			notInSelectionStubTotal = parseLong(statistics.getOrDefault("notInSelectionStubTotal", "0"));
			modifiedStubCount = parseInt(statistics.getOrDefault("modifiedStubCount", "0"));
			modifiedStubTotal = parseLong(statistics.getOrDefault("modifiedStubTotal", "0"));
			mismatchStubCount = parseInt(statistics.getOrDefault("mismatchStubCount", "0"));
			mismatchStubTotal = parseLong(statistics.getOrDefault("mismatchStubTotal", "0"));
			failOnException(() -> {
				UUID backupSetId = new UUID(0, 0);
				ImmutableList<BackupSetInfo> backupSetInfoList = ImmutableList.of(new BackupSetInfo("Default", backupSetId, ExtraMap.empty()));
				ImmutableList.Builder<ExtraKeyInfo> keys = ImmutableList.builder();
				for (String key : ExtraDataKeys.MINIMAL_STUB_INFO) {
					keys.add(new ExtraKeyInfo(key, false));
				}
				writer.writeHeader(new IndexHeader(mountId, archiveInfo.getAccountId(), "filename", archiveInfo.isCaseSensitive(), IndexConventions.isRootNode(mountPath) ? mountPath.empty() : mountPath, archiveInfo.getArchiveDateInSeconds(), System.getProperty("os.name"), ImmutableList.of("STANDARD"), keys.build(), ExtraMap.empty(), backupSetId, backupSetInfoList));
			});
		}

		/**
		 * Records an item as rehydrated by moving its size from the all-stub pair and its state's
		 * pair to the rehydrated pair. Only not-in-selection, not-in-backup, modified and mismatch
		 * items are accepted; any other state throws IllegalStateException. E.g. allStubCount 5
		 * and allStubTotal 500, after removing a 120-byte modified item, become 4 and 380, with
		 * rehydrated 1 and 120.
		 */
		@Override
		public void removeItem(IndexItemCommonEntry entry) {
			long size = entry.getThumbprint().getSize();
			rehydratedCount += 1;
			rehydratedTotal += size;
			allStubCount -= 1;
			allStubTotal -= size;
			switch (ArchiveEntryState.valueOf(entry.getState())) {
			case NOT_IN_SELECTION :
				notInSelectionStubCount -= 1;
				notInSelectionStubTotal -= size;
				break;
			case NOT_IN_BACKUP :
				notInBackupStubCount -= 1;
				notInBackupStubTotal -= size;
				break;
			case MODIFIED_STUB :
				modifiedStubCount -= 1;
				modifiedStubTotal -= size;
				break;
			case ACCOUNT_MISMATCH :
				mismatchStubCount -= 1;
				mismatchStubTotal -= size;
				break;
			default :
				throw new IllegalStateException("unexpected entry state: " + entry.getState());
			}
		}

		/**
		 * Items must arrive in their original order, with each removal reported before the next
		 * kept item, or checkState throws. E.g. with old ids 0, 1, 2 and item 1 removed: item 0
		 * gets 0, and after removeItem item 2 gets 2 - 1 = 1.
		 */
		@Override
		public void writeItem(IndexItemCommonEntry entry) {
			int newItemId = lastItemId++;
			checkState(newItemId == entry.getId() - rehydratedCount);
			failOnException(() -> writer.writeItem(entry.id(newItemId)));
		}

		@Override
		public void writeLink(IndexLinkCommonEntry entry) {
			// Links, nodes and markers pass through unchanged; only items are renumbered.
			failOnException(() -> writer.writeLink(entry));
		}

		@Override
		public void writeNode(IndexNodeCommonEntry entry) {
			failOnException(() -> writer.writeNode(entry));
		}

		@Override
		public void writeNodeListingStart(IndexNodeListingStartMarkerEntry entry) {
			failOnException(() -> writer.writeNodeListingStart(entry));
		}

		@Override
		public void writeNodeListingEnd(IndexNodeListingEndMarkerEntry entry) {
			failOnException(writer::writeNodeListingEnd);
		}

		@Override
		public void writeNodeEnd(IndexNodeEndMarkerEntry entry) {
			failOnException(writer::writeNodeEnd);
		}

		/**
		 * Finishes and closes the index, then copies the interim statistics and overwrites the
		 * adjusted pairs, so the old, offline and new pairs keep their interim values and the
		 * rehydrated pair is added. The mount counts as empty when allStubCount reaches zero, even
		 * if nodes were written.
		 */
		public FinalMount build() {
			failOnException(() -> {
				writer.writeEndOfEntries();
				writer.writeFooter(new IndexFooter(ExtraMap.empty()));
				writer.close();
			});
			Map<String, String> statistics = newHashMap(interimMount.getMountStatistics());
			statistics.put("allStubCount", Integer.toString(allStubCount));
			statistics.put("allStubTotal", Long.toString(allStubTotal));
			statistics.put("notInBackupStubCount", Integer.toString(notInBackupStubCount));
			statistics.put("notInBackupStubTotal", Long.toString(notInBackupStubTotal));
			statistics.put("notInSelectionStubCount", Integer.toString(notInSelectionStubCount));
			statistics.put("notInSelectionStubTotal", Long.toString(notInSelectionStubTotal));
			statistics.put("modifiedStubCount", Integer.toString(modifiedStubCount));
			statistics.put("modifiedStubTotal", Long.toString(modifiedStubTotal));
			statistics.put("mismatchStubCount", Integer.toString(mismatchStubCount));
			statistics.put("mismatchStubTotal", Long.toString(mismatchStubTotal));
			statistics.put("rehydratedCount", Integer.toString(rehydratedCount));
			statistics.put("rehydratedTotal", Long.toString(rehydratedTotal));
			return new FinalMount(allStubCount == 0, indexPath, new MountEntry(interimMount.getType(), mountPath, mountId, statistics, 0, emptyList(), emptyMap()));
		}

		@Override
		public void close() {
			// After build has already closed the writer, this is a second close on it.
			failOnException(writer::close);
		}

		private void failOnException(WriteOperation operation) {
			try {
				operation.write();
			} catch (IOException ex) {
				throw new ArchiveWritingException(mountPath, ex);
			}
		}

	}

	/**
	 * Result of one second-pass mount: the finished index file, its layout entry and whether
	 * upload should skip it.
	 */
	private static class FinalMount {

		private final boolean empty;
		private final Path indexPath;
		private final MountEntry mountEntry;

		FinalMount(boolean empty, Path indexPath, MountEntry mountEntry) {
			this.empty = empty;
			this.indexPath = indexPath;
			this.mountEntry = mountEntry;
		}

		public boolean isEmpty() {
			return empty;
		}

		public Path getIndexPath() {
			return indexPath;
		}

		public MountEntry getMountEntry() {
			return mountEntry;
		}

	}

	/**
	 * Mount of an uploaded archive: it reads the final index and returns a new sequential query
	 * over the server's missing ranges on each call.
	 */
	private static class UploadedMount implements ArchiveInput.Mount {

		private final SimpleMountService.Input mountInput;
		private final RangeList missingFiles;

		UploadedMount(SimpleMountService.Input mountInput, RangeList missingFiles) {
			this.mountInput = mountInput;
			this.missingFiles = missingFiles;
		}

		@Override
		public TreePath getPath() {
			return mountInput.getPath();
		}

		@Override
		public IndexEntryIterator getEntries() {
			return mountInput.getEntries();
		}

		@Override
		public RangeList.Query getMissing() {
			return missingFiles.newSequentialQuery();
		}

		@Override
		public void close() {
			mountInput.close();
		}

	}

	/**
	 * Archive returned by upload; closing it closes each mount's reader through runAll.
	 */
	private static class UploadedArchive implements ArchiveInput{

		private final List<UploadedMount> mounts;

		UploadedArchive(List<UploadedMount> mounts) {
			this.mounts = mounts;
		}

		@Override
		public List<? extends ArchiveInput.Mount> getMounts() {
			return mounts;
		}

		@Override
		public void close() {
			runAll(mounts, m -> m::close);
		}

	}

	/**
	 * Raised when the archive directory, transport key or session cannot be set up; the message
	 * comes from string resources with the cause's message filled in.
	 */
	private class ArchiveOutputPreparationException extends RuntimeException {

		ArchiveOutputPreparationException(Exception cause) {
			super(strRes.format("stublet.could.not.prepare.archive.output", cause.getMessage()), cause);
		}

		/**
		 * This variant also names the directory that could not be created.
		 */
		ArchiveOutputPreparationException(Path path, IOException cause) {
			super(strRes.format("stublet.could.not.prepare.archive.output.path", path, cause.getMessage()), cause);
		}

	}

	/**
	 * Wraps an index I/O failure with the mount's display path, joined with the platform file
	 * separator.
	 */
	private class ArchiveWritingException extends RuntimeException {

		ArchiveWritingException(TreePath mountPath, IOException cause) {
			super(strRes.format("stublet.could.not.write.archive.index", mountPath.getDisplayPath(File.separator), cause.getMessage()), cause);
		}

	}

	/**
	 * Raised when building the layout, measuring an index file, sending to the server or saving
	 * the layout locally fails.
	 */
	private class ArchiveOutputUploadException extends RuntimeException {

		ArchiveOutputUploadException(Exception cause) {
			super(strRes.format("stublet.could.not.upload.archive.output", cause.getMessage()), cause);
		}

	}

	/**
	 * Raised when the server's missing ranges for an uploaded index cannot be fetched.
	 */
	private class ArchiveInputPreparationException extends RuntimeException {

		ArchiveInputPreparationException(Exception cause) {
			super(strRes.format("stublet.could.not.get.archive.missing.entries", cause.getMessage()), cause);
		}

	}

}
