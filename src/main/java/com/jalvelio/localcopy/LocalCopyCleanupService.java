/*
 * Prunes the per-account local copies directory so that only backups still needed for retention,
 * and the files they reference, stay on disk. cleanup asks LocalCopyListBackupService for the
 * local backups in retention. With none, it wipes and recreates the directory. Otherwise it runs
 * three passes over the directory, each skipping names ending in ".global": it drops directories
 * without a layout file, drops stale backup directories around the local base chosen by
 * filterToFindBase, and then deletes each remaining backup's pattern-matching files that no mount
 * of its layout references. Reference collection unwraps the backup key from the account's
 * encryption key and maps payload container ids, read from payload headers, to payload files.
 */
package com.jalvelio.localcopy;

import com.jalvelio.backup.BackupDate;
import com.jalvelio.backup.BackupMetadata;
import com.jalvelio.backup.BackupMetadataService;
import com.jalvelio.backup.layout.LayoutInfo;
import com.jalvelio.backup.layout.LayoutService;
import com.jalvelio.backup.payload.Payloads;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.dto.backup.BackupMetadataTransferModel;
import com.jalvelio.dto.backup.BackupMode;
import com.jalvelio.dto.localcopy.LocalCopyModel;
import com.jalvelio.dto.tasks.BackupInfo;
import com.jalvelio.dto.tasks.BackupType;
import com.jalvelio.layout.MountEntry;
import com.jalvelio.restore.snapshot.SnapshotPayloadReaderProvider;
import com.jalvelio.security.SecureKey;
import com.jalvelio.security.SecurityService;
import com.jalvelio.security.SecurityServiceProvider;
import com.jalvelio.snapshot.PayloadHeader;
import com.jalvelio.snapshot.SeekableByteChannelSnapshotDataInput;
import com.jalvelio.snapshot.SnapshotDataInput;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LocalCopyCleanupService {
	//
	// File patterns for the backup files that can be removed from the
	// local copies directory.
	// 0: Backup id
	// 1: Backup specific file suffix
	//
	private static final String PATTERN_REGEX = "^([0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12})" +
			"(.index|.index.chunks|.index.nodes|.index.extra|.missing|.pi|.pi.rollup|.pc|.pc.rollup)$";

	/**
	 * Anchored and case-insensitive: a candidate name is a lowercase-or-uppercase hex UUID
	 * followed by one of the listed suffixes, so files such as the "<name>.layout" file never
	 * match and are never removed by deleteFiles.
	 */
	private static final Pattern REMOVABLE_FILES_PATTERN = Pattern.compile(PATTERN_REGEX, Pattern.CASE_INSENSITIVE);

	/**
	 * Suffixes kept for every mount UUID of a layout; the pattern also lists ".pi.rollup", ".pc"
	 * and ".pc.rollup", which survive only if they come back as payload paths for a referenced
	 * container id.
	 */
	private static final List<String> REFERENCED_EXTENSIONS =
			Arrays.asList(".index", ".index.chunks", ".index.nodes", ".index.extra", ".missing", ".pi");

	private final FileService fileService;
	private final LayoutService layoutService;
	private final Payloads payloads;
	private final StringResource stringResource;
	private final SecurityServiceProvider securityServiceProvider;
	private final BackupMetadataService backupMetadataService;
	private final LocalCopyListBackupService localCopyListBackupService;
	private final LocalCopyPlatformSupport localCopyPlatformSupport;

	@Autowired
	LocalCopyCleanupService(
			final FileService fileService,
			final LayoutService layoutService,
			final SecurityServiceProvider securityServiceProvider,
			final Payloads payloads,
			final BackupMetadataService backupMetadataService,
			final StringResource stringResource,
			final LocalCopyListBackupService localCopyListBackupService,
			final LocalCopyPlatformSupport localCopyPlatformSupport) {
		this.fileService = fileService;
		this.layoutService = layoutService;
		this.securityServiceProvider = securityServiceProvider;
		this.payloads = payloads;
		this.backupMetadataService = backupMetadataService;
		this.stringResource = stringResource;
		this.localCopyListBackupService = localCopyListBackupService;
		this.localCopyPlatformSupport = localCopyPlatformSupport;
	}

	/**
	 * Does nothing when the model is disabled or its path is unsupported; note that
	 * listLocalBackupsInRetention sorts the caller's backups list in place, newest first, so the
	 * list passed here is reordered by this call.
	 */
	public void cleanup(final AccountCredentials accountCredentials,
	                    final List<BackupInfo> backups,
	                    final LocalCopyModel model) throws IOException {
		Preconditions.checkNotNull(accountCredentials, "accountCredentials");
		Preconditions.checkNotNull(backups, "backups");

		if (!model.isEnabled()) {
			return;
		}

		final Path path = Paths.get(model.getPath());
		if (!localCopyPlatformSupport.isSupported(path)) {
			return;
		}

		final Path localCopiesPath = getLocalCopiesPath(accountCredentials, model);
		final CancellationToken cancellationToken = CancellationToken.DISABLED;

		// Passing false keeps IMPORT_PENDING and UNCLASSIFIED entries as retention candidates; the
		// result is re-sorted ascending because the list service returns newest first.
		List<BackupInfo> localCopies = localCopyListBackupService.listLocalBackupsInRetention(backups,
				false).stream()
				.sorted(Comparator.comparing(BackupInfo::getDate))
				.collect(Collectors.toList());

		// If there are no local copies in the retention time then the directory can be safely removed
		if (localCopies.isEmpty()) {
			// Removes the whole account directory, including any ".global" store, and recreates it
			// empty so later runs find an existing directory.
			fileService.deleteFiles(localCopiesPath, stringResource, cancellationToken);

			fileService.createDirectories(localCopiesPath);
		} else {
			deleteNonBackupDirectories(localCopiesPath, cancellationToken);

			//
			// The list is sorted by date, so the first entry is the oldest
			// backup in retention.
			//
			Optional<BackupInfo> backupInfo = localCopies.stream().findFirst();
			Preconditions.checkState(backupInfo.isPresent(), "Local copy backups in retention was not check for empty");

			// The oldest in-retention local copy is the upper date bound for choosing the local
			// base.
			deleteStaleBackups(backups, localCopiesPath, cancellationToken, backupInfo.get());
			try {
				deleteUnreferencedFiles(accountCredentials, localCopiesPath, cancellationToken);
			} catch (IOException ex) {
				//
				// A failure here is only logged on debug level and does not
				// propagate further.
				//
				LOGGER.debug("Failed to clean up unreferenced local copy files", ex);
			}
		}
	}

	/**
	 * A directory counts as a backup only if it holds a regular file named after itself plus
	 * ".layout", for example "X/X.layout"; plain files at the top level are left alone.
	 */
	private void deleteNonBackupDirectories(final Path localCopiesPath,
	                                        final CancellationToken cancellationToken) throws IOException {
		try (DirectoryStream<Path> paths = fileService.newDirectoryStream(localCopiesPath)) {
			//
			// Delete directories, other than the global dedup store,
			// that have no layout file.
			//
			StreamSupport.stream(paths.spliterator(), false)
					.filter(fileService::isDirectory)
					.filter(path -> !path.toAbsolutePath().toString().endsWith(".global"))
					.filter(path -> !fileService.isRegularFile(path.resolve(path.getFileName() + ".layout")))
					.forEach(path -> fileService.deleteFiles(path, stringResource, cancellationToken));
		}
	}

	/**
	 * The dates are rendered with BackupDate.asString so they can be compared directly against
	 * directory names. Online dates exclude LOCAL, IMPORT_PENDING and UNKNOWN entries, while local
	 * dates include every LOCAL entry, not only those in retention.
	 */
	private void deleteStaleBackups(final List<BackupInfo> backups,
	                                final Path localCopiesPath,
	                                CancellationToken cancellationToken,
	                                BackupInfo longestBackupInRetention) throws IOException {
		Collection<String> onlineBackupDates = backups.stream()
				.filter(backupInfo -> {
					return !(backupInfo.getType() == BackupType.LOCAL ||
							backupInfo.getType() == BackupType.IMPORT_PENDING ||
							backupInfo.getType() == BackupType.UNKNOWN);
				})
				.map(BackupInfo::getDate)
				.map(BackupDate::fromInstant)
				.map(BackupDate::asString)
				.collect(Collectors.toList());
		Collection<String> localBackupDates = backups.stream()
				.filter(backupInfo -> backupInfo.getType() == BackupType.LOCAL)
				.map(BackupInfo::getDate)
				.map(BackupDate::fromInstant)
				.map(BackupDate::asString)
				.collect(Collectors.toList());

		// A mutable flag shared across stream elements, since the filter lambda can only capture
		// effectively final variables.
		final AtomicBoolean foundLocalBase = new AtomicBoolean(false);
		final String oldestBackupInRetentionDate =
				BackupDate.fromInstant(longestBackupInRetention.getDate()).asString();
		try (DirectoryStream<Path> paths = fileService.newDirectoryStream(localCopiesPath)) {
			// The stream is sequential and sorted in reverse Path order before the stateful filter
			// runs. Once the base is found, every directory later in this order is deleted, so the
			// visiting order decides which side of the base is removed.
			StreamSupport.stream(paths.spliterator(), false)
					.sorted(Comparator.reverseOrder())
					//
					// Filter out anything that is not a directory.
					//
					.filter(fileService::isDirectory)
					//
					// Entirely skip the potential global dedup-store folder.
					//
					.filter(path -> !path.toAbsolutePath().toString().endsWith(".global"))
					//
					// Keep only the backups that should be deleted.
					//
					.filter(path -> filterToFindBase(onlineBackupDates,
							localBackupDates,
							foundLocalBase,
							path,
							oldestBackupInRetentionDate))
					.forEach(path -> fileService.deleteFiles(path, stringResource, cancellationToken));
		}
	}


	/**
	 * Returns true when the directory should be deleted. Example: directories D3, D2, D1 are
	 * visited in that order. D3 is local with a layout and metadata but is incremental, so it is
	 * kept. D2 is full, online and not after the oldest retention date, so it is kept and the flag
	 * is set. D1 is then deleted without any checks.
	 */
	private boolean filterToFindBase(Collection<String> onlineBackupDates,
	                                 Collection<String> localBackupDates,
	                                 AtomicBoolean foundLocalBase,
	                                 Path path,
	                                 String oldestBackupInRetentionDate) {
		//
		// If we have found base, we can remove all others.
		//
		if (foundLocalBase.get()) {
			return true;
		}

		try {
			// The directory name is treated as the backup's date string and must equal a
			// BackupDate.asString value to be recognised.
			String backupDate = path.toFile().getName();
			Path layoutPath = path.resolve(backupDate + ".layout");
			//
			// A backup out of retention should be removed.
			//
			if (!localBackupDates.contains(backupDate)) {
				return true;
			}
			//
			// A local backup without a layout file is preserved.
			//
			else if (!fileService.isRegularFile(layoutPath)) {
				return false;
			}
			//
			// If we can not retrieve metadata, we should remove it.
			//
			Optional<BackupMetadata> backupMetadata = backupMetadataService.findBackupMetadata(path);
			if (!backupMetadata.isPresent()) {
				return true;
			}
			//
			// A full backup that also exists online and is not newer than the
			// oldest backup in retention is the local base; it is preserved
			// and all older backups are removed.
			//
			if (backupMetadata.get().isFull() &&
					onlineBackupDates.contains(backupDate) &&
					backupDate.compareTo(oldestBackupInRetentionDate) <= 0) {
				foundLocalBase.set(true);
			}

			return false;
		} catch (IOException ex) {
			//
			// We can not determine the metadata of the backup so we should
			// remove it.
			//
			LOGGER.warn(stringResource.getString("localcopy.cleanup.corrupt.backup"),
					ex);
			return true;
		}
	}

	/**
	 * One SecurityService is opened for all backup directories and closed with the stream. Any
	 * IOException while scanning one backup deletes that whole backup directory after a warning,
	 * and the loop moves on to the next one.
	 */
	private void deleteUnreferencedFiles(final AccountCredentials accountCredentials,
	                                     final Path localCopiesPath,
	                                     final CancellationToken cancellationToken) throws IOException {
		try (DirectoryStream<Path> paths = fileService.newDirectoryStream(localCopiesPath);
		     SecurityService securityService = securityServiceProvider.create()) {
			for (Path backupPath : paths) {
				// Only consider directories (backups) that are not the global dedup store.
				if (!fileService.isDirectory(backupPath) || backupPath.toAbsolutePath().toString().endsWith(".global")) {
					continue;
				}
				try {
					deleteReferencesForPath(accountCredentials, cancellationToken, securityService, backupPath);
				} catch (IOException e) {
					LOGGER.warn(MessageFormat.format(stringResource.getString("localcopy.cleanup.1.corrupt.backup"), backupPath));
					fileService.deleteFiles(backupPath, stringResource, cancellationToken);
				}
			}
		}
	}

	/**
	 * Layout loading or parsing failures propagate to deleteUnreferencedFiles, which deletes the
	 * backup. A backup is scanned only if its transfer model exists and it is full or version 2:
	 * an incremental version-1 backup is removed whole, while an incremental version-2 backup is
	 * scanned.
	 */
	private void deleteReferencesForPath(AccountCredentials accountCredentials, CancellationToken cancellationToken, SecurityService securityService, Path backupPath) throws IOException {
		final Path layoutPath = backupPath.resolve(backupPath.getFileName() + ".layout");
		final LayoutInfo layoutInfo = layoutService.loadLayoutInfo(layoutPath);

		final Optional<BackupMetadataTransferModel> modelOptional = backupMetadataService.readTransferModel(layoutInfo);

		if (!modelOptional.isPresent() ||
				(modelOptional.get().getBackupMode() != BackupMode.FULL &&
						modelOptional.get().getVersion() != 2)) {
			// Delete the backup if it is neither a full backup nor version 2
			fileService.deleteFiles(backupPath, stringResource, cancellationToken);
			return;
		}

		final Optional<SecureKey> backupKeyOptional = readSecureKey(accountCredentials, securityService, layoutInfo);

		if (!backupKeyOptional.isPresent()) {
			//
			// Backups whose key can not be read are left in place.
			//
			LOGGER.warn(MessageFormat.format(stringResource.getString("localcopy.cleanup.encrypted.backup.missing.key"), backupPath));
			// Returning here also skips unreferenced-file removal, so nothing in this backup
			// directory is deleted.
			return;
		}

		// Referenced paths are resolved against backupPath, so they compare equal to the entries
		// that deleteFiles lists from the same directory.
		final Collection<Path> referencedPaths = collectReferences(securityService, backupPath, layoutInfo, backupKeyOptional.get());
		deleteFiles(backupPath, referencedPaths);
	}

	/**
	 * Decodes the account encryption key string into the user key, then lets the layout unwrap the
	 * backup key; an empty result makes the caller leave the backup untouched.
	 */
	private Optional<SecureKey> readSecureKey(AccountCredentials accountCredentials, SecurityService securityService, LayoutInfo layoutInfo) throws IOException {
		final SecureKey userKey = SecureKey.fromString(accountCredentials.getEncryptionKey());

		return layoutInfo.getBackupKey(securityService, userKey);
	}

	/**
	 * Mount index ids go into a set, so a duplicated id is scanned once. The container map is
	 * built once per backup and shared by all its mounts, and files referenced by any mount are
	 * kept.
	 */
	private Collection<Path> collectReferences(SecurityService securityService, Path path, LayoutInfo layoutInfo, SecureKey backupKey) throws IOException {
		final Collection<UUID> mountUuids =
				layoutInfo.getMounts(securityService, backupKey).stream()
						.map(MountEntry::getIndexId)
						.collect(Collectors.toSet());
		final ImmutableList<Path> payloadFilePaths =
				payloads.getPayloadPaths(layoutInfo, stringResource);

		final Map<Short, Path> containerPathMap = createContainerPathMap(payloadFilePaths);

		//
		// Collect all files that are referenced from the layout.
		//
		final Collection<Path> referencedPaths = new HashSet<>();

		for (UUID mountUuid : mountUuids) {
			collectMountReferences(securityService, path, backupKey, containerPathMap, referencedPaths, mountUuid);
		}

		return referencedPaths;
	}

	/**
	 * Each referenced container id is translated to its payload file through the map; ids with no
	 * payload file in the map are dropped rather than failing.
	 */
	private void collectMountReferences(SecurityService securityService, Path path, SecureKey backupKey, Map<Short, Path> containerPathMap, Collection<Path> referencedPaths, UUID mountUuid) throws IOException {
		//
		// The index files of every mount are always referenced.
		//
		referencedPaths.addAll(
				REFERENCED_EXTENSIONS.stream()
						.map(extension -> path.resolve(mountUuid.toString() + extension))
						.collect(Collectors.toList()));

		try (SnapshotPayloadReaderProvider snapshotPayloadReaderProvider =
				     new SnapshotPayloadReaderProvider(path, mountUuid, securityService, backupKey, fileService)) {

			final Collection<Short> referencedPayloadContainerIds =
					payloads.getPayloadReferencedContainerIds(snapshotPayloadReaderProvider);
			referencedPaths.addAll(referencedPayloadContainerIds.stream()
					.map(containerPathMap::get)
					.filter(Objects::nonNull)
					.collect(Collectors.toList()));
		}
	}

	/**
	 * Only entries passing removableFileFilter are listed. A failed delete is logged and the loop
	 * continues, so one undeletable file does not stop the others.
	 */
	private void deleteFiles(Path path, Collection<Path> referencedPaths) throws IOException {
		try (DirectoryStream<Path> unreferencedFiles = fileService.newDirectoryStream(path,
				removableFileFilter(referencedPaths))) {
			for (Path unreferencedFile : unreferencedFiles) {
				try {
					fileService.deleteIfExists(unreferencedFile);
				} catch (IOException ex) {
					// Log and continue with the next file.
					LOGGER.error(ex.getMessage(), ex);
				}
			}
		}
	}

	/**
	 * For example, a model path "/copies" and account id A give "/copies/A".
	 */
	private Path getLocalCopiesPath(final AccountCredentials accountCredentials, final LocalCopyModel model) {
		return Paths.get(model.getPath(), accountCredentials.getAccountId().toString());
	}

	/**
	 * For example, "<uuid>.pc" that is not in the referenced set is removed, "<uuid>.index" for a
	 * mount is kept, and "<date>.layout" fails the pattern and is kept.
	 */
	private DirectoryStream.Filter<Path> removableFileFilter(Collection<Path> referencedPaths) {
		return (final Path path) -> Optional.of(path)
				.filter(fileService::isRegularFile)
				.filter(p -> !referencedPaths.contains(p))
				.filter(p -> REMOVABLE_FILES_PATTERN.asPredicate().test(p.getFileName().toString()))
				.isPresent();
	}

	/**
	 * Only each payload file's header is parsed to get its container id. If two files report the
	 * same id, the later file in the list wins. An unreadable header throws, which makes
	 * deleteUnreferencedFiles delete the whole backup.
	 */
	private Map<Short, Path> createContainerPathMap(List<Path> payloadFilePaths) throws IOException {
		Map<Short, Path> containerPathMap = new HashMap<>();

		for (Path payloadFilePath : payloadFilePaths) {
			try (SnapshotDataInput dataInput = new SeekableByteChannelSnapshotDataInput(
					fileService.newByteChannel(payloadFilePath))) {
				PayloadHeader header = PayloadHeader.parse(dataInput);
				short containerId = header.getContainerId();
				containerPathMap.put(containerId, payloadFilePath);
			}
		}

		return containerPathMap;
	}

	private static final Logger LOGGER = LoggerFactory.getLogger(LocalCopyCleanupService.class);
}
