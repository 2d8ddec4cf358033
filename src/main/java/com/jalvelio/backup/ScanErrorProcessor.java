package com.jalvelio.backup;

import com.jalvelio.change.ChangeEvent;
import com.jalvelio.change.ErrorChangeEvent;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.index.IndexEntry;
import com.jalvelio.index.IndexNodeListingEndMarkerEntry;
import com.jalvelio.scan.ScanEntry;
import com.jalvelio.scan.ScanError;
import com.jalvelio.scan.ScanNodeListingEnd;
import com.google.common.base.Preconditions;

import java.util.Deque;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * This class assists the comparison of a backup to a scan result. It accumulates the
 * {@link ScanError errors} found at the start of a listing and turns the remaining ones into
 * error change events at the {@link ScanNodeListingEnd} entry.
 */
class ScanErrorProcessor {
    /** A non-null reference to the queue of change events. */
    private final Deque<ChangeEvent> changeEvents;
    /** Temporary errors collected at the start of a listing. */
    private final Map<TreePath, ScanError> errors;
    /** A non-null reference to a cursor positioned before the next index entry to process. */
    private final Cursor<IndexEntry> indexCursor;
    /** A non-null reference to a cursor positioned before the next scan entry to process. */
    private final Cursor<ScanEntry> scanCursor;

    /**
     * Initializes the object with the given change events {@code Deque}, error {@code Map} and the index and scan
     * entry cursors.
     *
     * @param changeEvents a non-null queue of change events
     * @param errors       a non-null map to store temporary errors
     * @param indexCursor  a non-null reference to a cursor positioned before the next index entry to process
     * @param scanCursor   a non-null reference to a cursor positioned before the next scan entry to process
     * @throws NullPointerException if any argument is {@code null}
     */
    ScanErrorProcessor(Deque<ChangeEvent> changeEvents, Map<TreePath, ScanError> errors,
            Cursor<IndexEntry> indexCursor, Cursor<ScanEntry> scanCursor) {
        Preconditions.checkNotNull(changeEvents, "changeEvents");
        Preconditions.checkNotNull(errors, "errors");
        Preconditions.checkNotNull(indexCursor, "indexCursor");
        Preconditions.checkNotNull(scanCursor, "scanCursor");
        this.changeEvents = changeEvents;
        this.errors = errors;
        this.indexCursor = indexCursor;
        this.scanCursor = scanCursor;
    }

    /**
     * This method must be called right after a {@code ScanNodeListingStart} entry is processed. It
     * moves the consecutive errors (if any) from the scan entry cursor to the {@code errors} map.
     */
    void listingStart() {
        // Errors left over from an earlier listing mean listingEnd was never called for it; this
        // fails fast instead of attributing old errors to the new listing.
        Preconditions.checkState(errors.isEmpty(), "all errors should have been handled");

        // Only the run of errors right after the listing start is collected; the first non-error
        // entry stops the loop and is left unconsumed.
        while (!scanCursor.isFinished()) {
            ScanEntry current = scanCursor.current();
            if (current instanceof ScanError scanError) {
                // A later error with the same path overwrites an earlier one, so each path yields
                // at most one event.
                errors.put(current.getPath(), scanError);
                scanCursor.advance();
            } else {
                break;
            }
        }
    }

    /**
     * This method must be called right before a {@code ScanNodeListingEnd} entry is processed. It
     * generates change events for the errors remaining in the {@code errors} map and clears it. It will
     * skip the next entry in the index if both the index and scan listing ends are encountered.
     *
     * @param listingEnd the scan listing end entry
     */
    void listingEnd(ScanNodeListingEnd listingEnd) {
        // The index end marker is consumed here only when it closes this same listing, so the
        // index and scan sides stay aligned and the marker is not compared again.
        if (!indexCursor.isFinished()) {
            IndexEntry currentEntry = indexCursor.current();
            if (currentEntry instanceof IndexNodeListingEndMarkerEntry &&
                    currentEntry.getPath().equals(listingEnd.getPath())) {
                indexCursor.advance();
            }
        }

        // Errors still in the map did not match any index entry and are reported without one.
        // Entries that SingleIndexEntryVisitor matched are removed from the shared map first.
        changeEvents.addAll(errors.values().stream()
                .map(error -> new ErrorChangeEvent(Optional.empty(), error))
                .collect(Collectors.toList()));
        errors.clear();
    }
}
