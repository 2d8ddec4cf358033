/*
 * Compares one index entry with the scan entry at the same cursor position and appends one
 * ChangeEvent per pair to a shared deque. The caller dispatches the current index entry to a visit
 * overload, and each overload casts the scan cursor's current entry to the matching scan type, so
 * both cursors must sit on entries of corresponding kinds. Items pass through a priority chain:
 * deleted, missing from primary, data changed, missing elsewhere, meta changed, otherwise
 * unchanged. Listing start and end markers also notify the ScanErrorProcessor. A listing end
 * advances only the scan cursor, while every other visit advances both cursors.
 */
package com.jalvelio.backup;

import com.jalvelio.change.ChangeEvent;
import com.jalvelio.change.DeletedChangeEvent;
import com.jalvelio.change.ErrorChangeEvent;
import com.jalvelio.change.ItemDataChangeEvent;
import com.jalvelio.change.ItemMetaChangeEvent;
import com.jalvelio.change.LinkMetaChangeEvent;
import com.jalvelio.change.NoChangeEvent;
import com.jalvelio.common.hash.HashType;
import com.jalvelio.deletions.DeletionItemChecker;
import com.jalvelio.disk.HardLinkInfo;
import com.jalvelio.index.IndexCommonEntry;
import com.jalvelio.index.IndexEntry;
import com.jalvelio.index.IndexEntryState;
import com.jalvelio.index.IndexEntryVisitor;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.index.IndexLinkCommonEntry;
import com.jalvelio.index.IndexNodeCommonEntry;
import com.jalvelio.index.IndexNodeEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingStartMarkerEntry;
import com.jalvelio.scan.ScanCommonEntry;
import com.jalvelio.scan.ScanEntry;
import com.jalvelio.scan.ScanError;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.ScanNode;
import com.jalvelio.scan.ScanNodeEnd;
import com.jalvelio.scan.ScanNodeLink;
import com.jalvelio.scan.ScanNodeListingEnd;
import com.jalvelio.scan.ScanNodeListingStart;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;

import java.io.File;
import java.io.IOException;
import java.util.Deque;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ProcessPairIndexEntryVisitor implements IndexEntryVisitor {

	private static final Logger LOGGER = LoggerFactory
			.getLogger(ProcessPairIndexEntryVisitor.class);

	/**
	 * By default, the index LastModified times have 1s resolution.
	 */
	private static final int DEFAULT_INDEX_LAST_MODIFIED_RESOLUTION = 1000;

	/**
	 * Indicates the lastModified timestamp resolution as stored by the scanner.
	 */
	private static final int SCAN_LAST_MODIFIED_RESOLUTION = 1000;

	/**
	 * Left in place on a listing end, advanced after every other pair.
	 */
	private final Cursor<IndexEntry> indexCursor;
	private final Cursor<ScanEntry> scanCursor;
	/**
	 * Events are appended at the tail, one per visited pair, in visit order.
	 */
	private final Deque<ChangeEvent> changeEvents;
	private final DisabledUnchangedOptimizationCheck disabledUnchangedOptimizationCheck;
	private final ScanErrorProcessor errorProcessor;
	private final BackupExtraMode backupExtraMode;

	private final ScanEntryUpdater entryUpdater;
	private final PayloadMissingEntryClassifier missingEntryClassifier;
	/**
	 * Index timestamp resolution, in the same units as SCAN_LAST_MODIFIED_RESOLUTION; the shorter
	 * constructor uses 1000.
	 */
	private final int indexLastModifiedResolution;
	/**
	 * An item whose id it reports as deleted gets a DeletedChangeEvent before any other check
	 * runs.
	 */
	private final DeletionItemChecker deletionItemChecker;

	ProcessPairIndexEntryVisitor(Cursor<IndexEntry> indexCursor,
								  Cursor<ScanEntry> scanCursor,
								  Deque<ChangeEvent> changeEvents,
								  ScanEntryUpdater entryUpdater,
								  DisabledUnchangedOptimizationCheck disabledUnchangedOptimizationCheck,
								  ScanErrorProcessor errorProcessor,
								  BackupExtraMode backupExtraMode,
								 PayloadMissingEntryClassifier missingEntryClassifier,
								 DeletionItemChecker deletionItemChecker) {
		// Uses the default index resolution of 1000, equal to the scan resolution, so timestamps
		// compare without truncation.
		this(indexCursor, DEFAULT_INDEX_LAST_MODIFIED_RESOLUTION, scanCursor,
				changeEvents, entryUpdater, disabledUnchangedOptimizationCheck,
				 errorProcessor, backupExtraMode, missingEntryClassifier, deletionItemChecker);
	}

	ProcessPairIndexEntryVisitor(Cursor<IndexEntry> indexCursor,
								  int indexLastModifiedResolution,
								  Cursor<ScanEntry> scanCursor,
								  Deque<ChangeEvent> changeEvents,
								  ScanEntryUpdater entryUpdater,
								  DisabledUnchangedOptimizationCheck disabledUnchangedOptimizationCheck,
								  ScanErrorProcessor errorProcessor,
								  BackupExtraMode backupExtraMode,
								 PayloadMissingEntryClassifier missingEntryClassifier,
								 DeletionItemChecker deletionItemChecker) {
		this.indexCursor = indexCursor;
		this.scanCursor = scanCursor;
		this.changeEvents = changeEvents;
		this.entryUpdater = entryUpdater;
		this.missingEntryClassifier = missingEntryClassifier;
		this.disabledUnchangedOptimizationCheck = disabledUnchangedOptimizationCheck;
		this.errorProcessor = errorProcessor;
		this.backupExtraMode = backupExtraMode;
		this.indexLastModifiedResolution = indexLastModifiedResolution;
		this.deletionItemChecker = deletionItemChecker;
	}

	private void advanceCursors() {
		indexCursor.advance();
		scanCursor.advance();
	}

	public void visit(final IndexItemCommonEntry indexItem) {
		// Throws ClassCastException if the scan cursor is not on a ScanItem; the missing-entry
		// classification is computed even for deleted items.
		ScanItem scanItem = (ScanItem) scanCursor.current();

		PayloadMissingEntryClassifier.Result missingResult = missingEntryClassifier.classify(indexItem, scanItem);

		// One event is added per item pair before both cursors move on.
		changeEvents.add(getChangeEvent(indexItem, scanItem, missingResult));
		advanceCursors();
	}

	private ChangeEvent getChangeEvent(IndexItemCommonEntry indexItem, ScanItem scanItem, PayloadMissingEntryClassifier.Result missingResult) {
		// A deleted item wins over every other result.
		if (deletionItemChecker.isDeleted(indexItem.getId())) {
			return new DeletedChangeEvent(scanItem);
		}
		// The order sets priority: missing from primary beats a data change, which beats missing
		// elsewhere, which beats a meta change. orElseGet runs each later check, including any
		// hard-link update, only when the earlier ones are empty.
		return hasMissingFromPrimary(missingResult).orElseGet(() ->
				hasDataChanged(indexItem, scanItem).orElseGet(() ->
						hasMissingFromNonPrimary(missingResult).orElseGet(() ->
								hasMetaChanged(indexItem, scanItem).orElseGet(() -> new NoChangeEvent(indexItem, scanItem)))));
	}

	private Optional<ChangeEvent> hasMissingFromPrimary(PayloadMissingEntryClassifier.Result result) {
		return result.isMissingFromPrimary() ? Optional.of(result.getMissingChangeEvent()) : Optional.empty();
	}

	private Optional<ChangeEvent> hasMissingFromNonPrimary(PayloadMissingEntryClassifier.Result result) {
		// Primary cases were already handled first, so a match here means the entry is missing
		// only from a non-primary source.
		return result.isMissingFromAny() ?	Optional.of(result.getMissingChangeEvent()) : Optional.empty();

	}

	Optional<ChangeEvent> hasDataChanged(IndexItemCommonEntry indexItem, ScanItem scanItem) {
		// Compare.
		Optional<ChangeEvent> dataChangedEvent = Optional.of(new ItemDataChangeEvent(indexItem, scanItem));
		ScanItem item = scanItem;
		IndexEntryState state = indexItem.getState();
		// Ordinary and error states are compared on hash, size and timestamp; process and server
		// error states always count as changed; any other state throws below.
		switch (state) {
		case UNCHANGED_META_ERROR:
		case ADDED_META_ERROR:
		case CHANGED_META_ERROR:
		case ADDED_SCAN_ERROR:
		case UNCHANGED_SCAN_ERROR:
		case UNCHANGED:
		case META:
		case CHANGED:
		case ADDED:
			// No content hash was recorded, so the item is treated as changed without comparing
			// size or time.
			if (indexItem.getThumbprint().getHash().getType() == HashType.NONE) {
				return dataChangedEvent;
			}
			// For hard links the scan item is refreshed through the entry updater before
			// comparing; an IOException becomes an ErrorChangeEvent carrying the index entry and a
			// scan error for the path.
			if (HardLinkInfo.isHardLink(indexItem.getExtra())) {
				if (LOGGER.isTraceEnabled()) {
					LOGGER.trace(
							"Item {} was hardlink, updating meta",
							scanItem.getPath().getFullPath(
									Joiner.on(File.separatorChar)));
				}
				try {
					item = entryUpdater.update(scanItem);
				} catch (IOException e) {
					ScanError scanError = ScanError.forException(
							scanItem.getPath(), e);
					Optional<IndexEntry> indexOptional = Optional.of(indexItem);
					return Optional.of(new ErrorChangeEvent(indexOptional, scanError));
				}
			}
			// Uses item, which may be the refreshed copy, rather than the original scan item.
			if (indexItem.getScannedSize() != item.getSize()) {
				if (LOGGER.isTraceEnabled()) {
					LOGGER.trace("Item {} size changed from {} to {}",
							item.getPath().getFullPath(
									Joiner.on(File.separatorChar)),
							indexItem.getScannedSize(), item.getSize());
				}
				return dataChangedEvent;
			} else if (compareTimestamp(indexItem.getLastModified(),
					indexLastModifiedResolution,
					item.getLastModified(),
					SCAN_LAST_MODIFIED_RESOLUTION) != 0) {
				if (LOGGER.isTraceEnabled()) {
					LOGGER.trace("Item {} last modified changed from {} to {}",
							item.getPath().getFullPath(
									Joiner.on(File.separatorChar)),
							indexItem.getLastModified(),
							item.getLastModified());
				}
				return dataChangedEvent;
			} else if (disabledUnchangedOptimizationCheck.check(item)) {
				if (LOGGER.isTraceEnabled()) {
					LOGGER.trace(
							"Item {} unchanged optimization disabled",
							item.getPath().getFullPath(
									Joiner.on(File.separatorChar)));
				}
				return dataChangedEvent;
			}
			// No data change found; the chain goes on to the missing-elsewhere and meta checks.
			return Optional.empty();
		case ADDED_PROCESS_ERROR:
		case CHANGED_PROCESS_ERROR:
		case SERVER_ERROR:
			return dataChangedEvent;
		}
		// Reached only for a state listed in neither case group.
		throw new IllegalStateException("unknown item state: " + state);
	}

	/**
	 * Returned value is >0 if index time is newer than scan time, 0 if times
	 * match to within the coarser resolution, and <0 if scan time is newer than
	 * index time.
	 * <p>
	 * The resolution of both timestamps is normalised to the lowest resolution
	 * of the two times, by truncating the values of both times to the same
	 * resolution.
	 */
	@VisibleForTesting
	int compareTimestamp(long indexTimestamp, int indexResolution,
			long scanTimestamp, int scanResolution) {
		// Example: resolutions 1000 and 1 give divisor 1000, so 5123 and 5999 both become 5 and
		// compare equal; with equal resolutions the divisor is 1 and raw values compare. The
		// division is integer, so 1000 and 300 give divisor 3, and a zero resolution throws
		// ArithmeticException.
		int minResolution = Math.min(indexResolution, scanResolution);
		int maxResolution = Math.max(indexResolution, scanResolution);
		int divisor = maxResolution / minResolution;
		indexTimestamp /= divisor;
		scanTimestamp /= divisor;
		return Long.compare(indexTimestamp, scanTimestamp);
	}

	Optional<ChangeEvent> hasMetaChanged(IndexItemCommonEntry indexItem, ScanItem scanItem) {
		// Casts to the common entry types to reuse the shared meta check, then wraps a true result
		// in an ItemMetaChangeEvent.
		return hasMetaChanged((IndexCommonEntry) indexItem, (ScanCommonEntry) scanItem)
				? Optional.of(new ItemMetaChangeEvent(indexItem, scanItem)) : Optional.empty();
	}

	private boolean hasMetaChanged(IndexCommonEntry indexEntry,
			ScanCommonEntry scanEntry) {
		IndexEntryState state = indexEntry.getState();
		// Meta-error states always report a meta change, whatever the extra mode.
		if (state == IndexEntryState.UNCHANGED_META_ERROR
				|| state == IndexEntryState.ADDED_META_ERROR
				|| state == IndexEntryState.CHANGED_META_ERROR) {
			return true;
		} else {
			// ALWAYS forces a meta change, PROCESSED never reports one, and any other mode
			// compares change times.
			switch (backupExtraMode) {
			case ALWAYS:
				return true;

			case PROCESSED:
				return false;

			default:
				// A zero scan change time cannot be compared, so it counts as changed.
				if (scanEntry.getChangeTime() == 0) {
					if (LOGGER.isTraceEnabled()) {
						LOGGER.trace("Entry {} meta changed (zero change time)",
								scanEntry.getPath().getFullPath(
										Joiner.on(File.separatorChar)),
								scanEntry.getChangeTime());
					}
					return true;
				} else if (indexEntry.getChangeTime() != scanEntry
						.getChangeTime()) {
					if (LOGGER.isTraceEnabled()) {
						LOGGER.trace("Entry {} meta changed ({} to {})", scanEntry
								.getPath().getFullPath(
										Joiner.on(File.separatorChar)), indexEntry
								.getChangeTime(), scanEntry.getChangeTime());
					}
					return true;
				}
				// Change times are equal and non-zero.
				return false;
			}
		}
	}

	public void visit(final IndexLinkCommonEntry indexLink) {
		ScanNodeLink scanLink = (ScanNodeLink) scanCursor.current();
		// Links get only the meta comparison; there is no data check for them.
		if (hasMetaChanged(indexLink, scanLink)) {
			changeEvents.add(new LinkMetaChangeEvent(indexLink, scanLink));
		} else {
			changeEvents.add(new NoChangeEvent(indexLink, scanLink));
		}
		advanceCursors();
	}

	public void visit(final IndexNodeCommonEntry indexNode) {

		ScanNode scanNode = (ScanNode) scanCursor.current();
		// Nodes always produce a NoChangeEvent; their children are compared separately.
		changeEvents.add(new NoChangeEvent(indexNode, scanNode));
		advanceCursors();
	}

	@Override
	public void visit(IndexNodeListingStartMarkerEntry indexNodeListingStart) {
		ScanNodeListingStart scanNodeListingStart = (ScanNodeListingStart) scanCursor.current();
		changeEvents.add(new NoChangeEvent(indexNodeListingStart, scanNodeListingStart));
		advanceCursors();

		// The error processor is told about the listing start only after both cursors have moved.
		errorProcessor.listingStart();
	}

	@Override
	public void visit(IndexNodeListingEndMarkerEntry indexNodeListingEnd) {
		ScanNodeListingEnd scanNodeListingEnd = (ScanNodeListingEnd) scanCursor.current();

		// The error processor sees the listing end before its event is queued.
		errorProcessor.listingEnd(scanNodeListingEnd);

		changeEvents.add(new NoChangeEvent(indexNodeListingEnd, scanNodeListingEnd));
		// Only the scan cursor moves, so the index cursor stays on this listing end marker.
		scanCursor.advance();
	}

	@Override
	public void visit(IndexNodeEndMarkerEntry indexNodeEnd) {
		ScanNodeEnd scanNodeEnd = (ScanNodeEnd) scanCursor.current();

		changeEvents.add(new NoChangeEvent(indexNodeEnd, scanNodeEnd));

		// The scan cursor moves first, then the index cursor.
		scanCursor.advance();
		indexCursor.advance();

	}
}
