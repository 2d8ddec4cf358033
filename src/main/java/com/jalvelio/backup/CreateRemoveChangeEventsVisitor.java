/*
 * Turns each index entry it visits into a RemovedChangeEvent and appends it to the tail of a deque
 * supplied by the caller. The visitor keeps no state of its own. The deque is shared with the
 * caller, who reads the events afterwards in visit order. All six entry kinds yield an event,
 * including the listing start, listing end and node end markers.
 */
package com.jalvelio.backup;

import com.jalvelio.change.ChangeEvent;
import com.jalvelio.change.RemovedChangeEvent;
import com.jalvelio.index.IndexEntryVisitor;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.index.IndexLinkCommonEntry;
import com.jalvelio.index.IndexNodeCommonEntry;
import com.jalvelio.index.IndexNodeEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingStartMarkerEntry;
import com.google.common.base.Preconditions;

import java.util.Deque;

/**
 * Index entry visitor for producing 'removed' change events on deleted index entries.
 */

final class CreateRemoveChangeEventsVisitor implements IndexEntryVisitor {
    private final Deque<ChangeEvent> changeEvents;

    /**
     * Fails with NullPointerException when it is built, rather than on the first visit.
     */
    CreateRemoveChangeEventsVisitor(Deque<ChangeEvent> changeEvents) {
        Preconditions.checkNotNull(changeEvents, "changeEvents");
        this.changeEvents = changeEvents;
    }

    @Override
    public void visit(IndexItemCommonEntry indexItemEntry) {
        changeEvents.add(new RemovedChangeEvent(indexItemEntry));
    }

    @Override
    public void visit(IndexLinkCommonEntry indexLinkEntry) {
        changeEvents.add(new RemovedChangeEvent(indexLinkEntry));
    }

    @Override
    public void visit(IndexNodeCommonEntry indexNodeEntry) {
        changeEvents.add(new RemovedChangeEvent(indexNodeEntry));
    }

    /**
     * Marker entries also become removal events, so the deque follows the whole entry sequence and
     * not only the content entries.
     */
    @Override
    public void visit(IndexNodeListingStartMarkerEntry entry) {
        changeEvents.add(new RemovedChangeEvent(entry));
    }

    @Override
    public void visit(IndexNodeListingEndMarkerEntry entry) {
        changeEvents.add(new RemovedChangeEvent(entry));
    }

    @Override
    public void visit(IndexNodeEndMarkerEntry entry) {
        changeEvents.add(new RemovedChangeEvent(entry));
    }
}
