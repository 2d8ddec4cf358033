package com.jalvelio.backup;

import com.jalvelio.scan.ScanEntry;
import com.jalvelio.scan.ScanEntryVisitor;
import com.jalvelio.scan.ScanError;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.ScanNode;
import com.jalvelio.scan.ScanNodeEnd;
import com.jalvelio.scan.ScanNodeLink;
import com.jalvelio.scan.ScanNodeListingEnd;
import com.jalvelio.scan.ScanNodeListingStart;
import com.google.common.base.Preconditions;

/**
 * A scan entry visitor that contains the logic to mix the items that are scanned with the errors that
 * may have occurred while reading them. The errors are accumulated in an error
 * processor and will be forwarded along with the scan entries.
 */
final class SingleScanEntryProcessor implements ScanEntryVisitor {
    /** A non-null reference to the visitor to which entries and errors must be forwarded. */
    private final ScanEntryVisitor added;
    /**
     * A non-null reference to the processor that is responsible to accumulate errors and generate
     * their change events.
     */
    private final ScanErrorProcessor errorProcessor;
    /** A non-null reference to a cursor positioned before the next scan entry to process. */
    private final Cursor<ScanEntry> scanCursor;

    /**
     * Initializes the visitor with the given arguments. Both the {@code errorProcessor}
     * and this processor use the same {@code scanCursor}.
     *
     * @param added             a non-null reference to the visitor to which new items must be
     *                          forwarded
     * @param scanCursor        a non-null reference to the cursor containing the current scan entry
     *                          to process
     * @param errorProcessor    a non-null reference to the error processor for this scan
     *                          cycle
     * @throws NullPointerException if any argument is {@code null}
     */
    SingleScanEntryProcessor(ScanEntryVisitor added, Cursor<ScanEntry> scanCursor, ScanErrorProcessor errorProcessor) {
        Preconditions.checkNotNull(added, "added");
        Preconditions.checkNotNull(scanCursor, "scanCursor");
        Preconditions.checkNotNull(errorProcessor, "errorProcessor");
        this.added = added;
        this.scanCursor = scanCursor;
        this.errorProcessor = errorProcessor;
    }

    /**
     * Forward the entry first, then move the cursor past it; ScanErrorProcessor reads the same
     * cursor and expects it to be past the listing start.
     */
    private void classifyAndProcess(ScanEntry entry) {
        entry.accept(added);
        scanCursor.advance();
    }

    public void visit(ScanItem entry) {
        classifyAndProcess(entry);
    }

    public void visit(ScanNode entry) {
        classifyAndProcess(entry);
    }

    public void visit(ScanNodeLink entry) {
        classifyAndProcess(entry);
    }

    public void visit(ScanNodeListingStart entry) {
        classifyAndProcess(entry);
        // This must run after the cursor has moved past the listing start, so the errors that
        // follow it are what gets collected.
        errorProcessor.listingStart();
    }

    public void visit(ScanNodeListingEnd entry) {
        // Leftover errors and the matching index end marker are handled before the listing end is
        // forwarded, so their events come first in the queue.
        errorProcessor.listingEnd(entry);

        entry.accept(added);
        scanCursor.advance();
    }

    public void visit(ScanNodeEnd entry) {
        classifyAndProcess(entry);
    }

    /**
     * Errors that come right after a listing start are normally already taken by the error
     * processor; any others are forwarded like ordinary entries.
     */
    public void visit(ScanError entry) {
        classifyAndProcess(entry);
    }
}
