package com.jalvelio.backup;

import com.jalvelio.change.ChangeEvent;
import com.jalvelio.change.ErrorChangeEvent;
import com.jalvelio.index.IndexEntry;
import com.jalvelio.index.IndexEntryVisitor;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.index.IndexLinkCommonEntry;
import com.jalvelio.index.IndexNodeCommonEntry;
import com.jalvelio.index.IndexNodeEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingStartMarkerEntry;
import com.jalvelio.scan.ScanError;
import com.google.common.base.Preconditions;

import java.util.Deque;
import java.util.Optional;

/**
 * An entry visitor that produces {@link ErrorChangeEvent error change events} out of the index
 * entries it visits.
 * <p>This visitor depends on a {@link ChangeEvent} queue in which it will add the produced change
 * events. The same visitor is used to generate error change events for an erroneous node and all
 * its contents.
 */
final class ProduceErrorChangeEventsVisitor implements IndexEntryVisitor {
    /** A non-null reference to the queue of change events. */
    private final Deque<ChangeEvent> changeEvents;
    /**
     * A non-null reference to the {@link ScanError scan error} that should be reported against each
     * index entry.
     */
    private final ScanError error;

    /**
     * Initializes this visitor to add its change events to the given {@code changeEvents} queue.
     * The given {@code error} will be reported against each index entry.
     *
     * @param changeEvents a non-null queue of change events
     * @param error        a scan error
     * @throws NullPointerException if any of the arguments are null
     */
    ProduceErrorChangeEventsVisitor(Deque<ChangeEvent> changeEvents, ScanError error) {
        // Null arguments fail here rather than later inside a visit, where the cause would be
        // harder to trace.
        Preconditions.checkNotNull(changeEvents, "changeEvents");
        Preconditions.checkNotNull(error, "error");
        this.changeEvents = changeEvents;
        this.error = error;
    }

    /**
     * Every entry type goes through here, so one error yields one event per visited entry; the
     * error is re-pathed to the entry's own path so each event names the entry it was raised for.
     */
    private void addErrorEvent(IndexEntry entry) {
        changeEvents.add(new ErrorChangeEvent(Optional.of(entry), error.path(entry.getPath())));
    }

    /**
     * The common item, link and node entries and the three marker entries below are all handled
     * the same way, so an erroneous node and everything under it, including its listing and end
     * markers, each get an error event.
     */
    public void visit(IndexItemCommonEntry entry) {
        addErrorEvent(entry);
    }

    public void visit(IndexLinkCommonEntry entry) {
        addErrorEvent(entry);
    }

    public void visit(IndexNodeCommonEntry entry) {
        addErrorEvent(entry);
    }

    @Override
    public void visit(IndexNodeListingStartMarkerEntry entry) {
        addErrorEvent(entry);
    }

    @Override
    public void visit(IndexNodeListingEndMarkerEntry entry) {
        addErrorEvent(entry);
    }

    @Override
    public void visit(IndexNodeEndMarkerEntry entry) {
        addErrorEvent(entry);
    }
}
