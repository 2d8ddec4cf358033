/*
 * Describes the backup a new run builds on and produces the classifier that marks which index
 * items lack content on the storage platform or in the local copy. Missing ids come from two
 * RangeLists. The local-copy list is given up front, while the storage platform list is fetched
 * lazily from the supplier on first use and then cached. The no-argument constructor stands for a
 * full backup, with every id marked missing and no previous mount id.
 */
package com.jalvelio.backup;

import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.common.RangeList;
import com.jalvelio.deletions.DeletionItemChecker;
import com.jalvelio.security.DecryptionService;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Collections;
import java.util.Optional;
import java.util.UUID;

/**
 * Provides access to the previous {@link BackupMount} and details on
 * which payloads are available for each {@link IndexItemCommonEntry}.
 *
 */
public class PreviousBackupMount implements MissingEntryClassifierFactory {
	private final BackupMountReaderProvider backupMountReaderProvider;
	private final UUID previousBackupMountId;
	private final MissingEntriesSupplier missingEntriesSupplier;
	private final RangeList missingEntriesInCopy;
	private final DeletionItemChecker deletionItemChecker;
	/**
	 * Not final because it is filled on first demand. The full-backup constructor sets it up
	 * front, so its null supplier is never called.
	 */
	private RangeList missingEntriesOnStoragePlatform;

	/**
	 * Constructor for processing backups
	 */
	PreviousBackupMount(
			UUID previousBackupMountId,
			BackupMountReaderProvider backupMountReaderProvider,
			MissingEntriesSupplier missingEntriesSupplier,
			RangeList missingEntriesInCopy,
			DeletionItemChecker deletionItemChecker) {
		this.previousBackupMountId = previousBackupMountId;
		this.backupMountReaderProvider = backupMountReaderProvider;
		this.missingEntriesSupplier = missingEntriesSupplier;
		this.missingEntriesInCopy = missingEntriesInCopy;
		this.deletionItemChecker = deletionItemChecker;
	}
	
	
	/**
	 * Constructor for full backups
	 */
	PreviousBackupMount() {
		this.previousBackupMountId = null;
		this.missingEntriesSupplier = null;
		this.backupMountReaderProvider = new EmptyBackupMountReaderProvider();
		// Both lists span the whole int range, so the classifier reports every item id as missing
		// from both the platform and the local copy.
		this.missingEntriesOnStoragePlatform = new RangeList().addRange(Integer.MIN_VALUE, Integer.MAX_VALUE);
		this.missingEntriesInCopy = new RangeList().addRange(Integer.MIN_VALUE, Integer.MAX_VALUE);
		this.deletionItemChecker = new DeletionItemChecker(Collections.emptyList());
	}
	

	/**
	 * @return blank if this is a full backup
	 */
	public Optional<UUID> getMountId() {
		return Optional.ofNullable(previousBackupMountId);
	}
	
	/**
	 * @return the missingEntries
	 */
	private RangeList getMissingEntriesOnStoragePlatform() throws IOException, StoragePlatformException {
		// The supplier is asked again on a later call only if it returned null; otherwise its list
		// is reused for the life of this instance.
		if (missingEntriesOnStoragePlatform == null) {
			this.missingEntriesOnStoragePlatform = missingEntriesSupplier.get();
		}
		
		return this.missingEntriesOnStoragePlatform;
	}


	/**
	 * @return The PayloadMissingEntryClassifier
	 */
	@Override
	public PayloadMissingEntryClassifier getMissingEntryClassifier()
	throws IOException, StoragePlatformException{
		// New queries are made on each call, so classifiers handed to different producers do not
		// share query objects.
		final PayloadMissingEntryClassifierService.MissingIdentifier storagePlatformMissingIdentifier =
			new PayloadMissingEntryClassifierService.MissingIdentifier(
				PayloadTypeId.PLATFORM_ID,
				getMissingEntriesOnStoragePlatform().newSequentialQuery());
		
		final PayloadMissingEntryClassifierService.MissingIdentifier localCopyMissingIdentifier =
			new PayloadMissingEntryClassifierService.MissingIdentifier(
				PayloadTypeId.LOCAL_COPY_ID,
				missingEntriesInCopy.newSequentialQuery());
		
		final ImmutableList<PayloadMissingEntryClassifierService.MissingIdentifier> missingIdentifiers =
			ImmutableList.of(storagePlatformMissingIdentifier, localCopyMissingIdentifier);
		
		return new PayloadMissingEntryClassifierService(missingIdentifiers);
	}
	
	
	public MissingEntryFactory getMissingEntryFactory() {
		// Wraps the given payload type id set. Missing from any means the set is non-empty, and
		// missing from primary means it holds the platform id; for example, a set with only the
		// local copy id is missing from any but not from primary.
		return payloadTypeIds -> new MissingEntry() {
			@Override
			public boolean isMissingFromAny() {
				return !payloadTypeIds.isEmpty();
			}

			@Override
			public boolean isMissingFromPrimary() {
				return payloadTypeIds.contains(PayloadTypeId.PLATFORM_ID);
			}

			@Override
			public boolean isMissingFrom(UUID payloadTypeId) {
				return payloadTypeIds.contains(payloadTypeId);
			}
		};
	}
	
	
	public BackupMountReader openMountReader(final DecryptionService decryptionService) throws IOException {
		return backupMountReaderProvider.openMountReader(decryptionService);
	}
	
	
	public DeletionItemChecker getDeletionItemChecker() {
		return deletionItemChecker;
	}
}
