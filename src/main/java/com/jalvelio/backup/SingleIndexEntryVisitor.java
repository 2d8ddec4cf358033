package com.jalvelio.backup;

import com.jalvelio.change.ChangeEvent;
import com.jalvelio.common.treepath.TreePath;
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
import java.util.Map;

/**
 * An index entry visitor that is responsible to generate error change events using the {@link
 * ProduceErrorChangeEventsVisitor error change event visitor} for any index entry whose path
 * matches (exactly, or through its parent) an error in the given error map. Other
 * entries will be passed to a {@link CreateRemoveChangeEventsVisitor create/remove change event
 * visitor} which, based on the visited index entry can generate different types of change events.
 *
 * <p>The error map must be filled by the {@link ScanErrorProcessor} so that the {@link
 * ScanError scan errors} can be visited by this visitor.
 */
final class SingleIndexEntryVisitor implements IndexEntryVisitor {
    /** A non-null reference to the queue of change events. */
    private final Deque<ChangeEvent> changeEvents;
    /** Temporary errors collected at the start of a listing. */
    private final Map<TreePath, ScanError> errors;
    /**
     * A non-null reference to the current set of errors that should be reported against the current
     * node and its content.
     */
    private final Map<TreePath, ScanError> nodeErrors;
    /**
     * The default delegate visitor that is used to generate create/remove change events.
     */
    private final IndexEntryVisitor defaultDelegate;
    /**
     * The working visitor. It is set to an {@link ProduceErrorChangeEventsVisitor error change event
     * visitor} when the listing of an erroneous node starts, and back to the {@link #defaultDelegate}
     * when the end of that node is reached.
     */
    private IndexEntryVisitor delegate;
    /**
     * The path of the erroneous node whose end marker restores the {@link #defaultDelegate},
     * or {@code null} if this visitor is delegating to the {@link #defaultDelegate}.
     */
    private TreePath errorPath;

    /**
     * Initializes the object with the given change events {@code Deque} and {@code Map}. The latter
     * must be the same map used by the corresponding {@link ScanErrorProcessor} in order to
     * guarantee that errors that would not (exactly) match any index entries are correctly handled.
     *
     * @param changeEvents a non-null queue of change events
     * @param errors       a non-null map to use for errors detection
     * @param nodeErrors   a non-null map to keep track of nodes errors
     * @throws NullPointerException if {@code changeEvents} is {@code null}
     */
    SingleIndexEntryVisitor(
            Deque<ChangeEvent> changeEvents, Map<TreePath, ScanError> errors, Map<TreePath, ScanError> nodeErrors) {
        // Only changeEvents is checked; null error maps are accepted here and only fail on first
        // use.
        Preconditions.checkNotNull(changeEvents, "changeEvents");
        this.changeEvents = changeEvents;
        this.errors = errors;
        this.nodeErrors = nodeErrors;
        defaultDelegate = new CreateRemoveChangeEventsVisitor(changeEvents);
        delegate = defaultDelegate;
        errorPath = null;
    }

    private void processEntry(IndexEntry entry) {
        TreePath path = entry.getPath();
        ScanError scanError;

        // An exact match is removed, so it is reported once here and not again by
        // ScanErrorProcessor.listingEnd.
        if (errors.containsKey(path)) {
            scanError = errors.remove(path);
        } else if (errors.size() == 1 && path.getElementCount() > 1) {
            // a single error on the parent is reported against this entry too
            TreePath parentPath = path.getParent().get();
            // The parent's error is copied under this entry's path but stays in the map, so
            // siblings match it too and listingEnd still reports it without an entry. For example,
            // a single error on a/b also covers a/b/c and a/b/d.
            if (errors.containsKey(parentPath)) {
                scanError = errors.get(parentPath).path(path);
            } else {
                scanError = null;
            }
        } else {
            scanError = null;
        }

        if (scanError != null) {
            // Only nodes are remembered, because only they have a listing start where the error
            // visitor can take over for their contents.
            if (entry instanceof IndexNodeCommonEntry) {
                // in case of an erroneous entry which is a node, we need to keep track of that error in
                // order to continue to report it for all the listings
                nodeErrors.put(entry.getPath(), scanError);
            }
            entry.accept(new ProduceErrorChangeEventsVisitor(changeEvents, scanError));
        } else {
            entry.accept(delegate);
        }
    }

    public void visit(IndexItemCommonEntry entry) {
        processEntry(entry);
    }

    public void visit(IndexLinkCommonEntry entry) {
        processEntry(entry);
    }

    public void visit(IndexNodeCommonEntry entry) {
        processEntry(entry);
    }

    @Override
    public void visit(IndexNodeListingStartMarkerEntry entry) {
        TreePath path = entry.getPath();
        // The node error is removed as soon as it is used, so that node's contents are reported
        // only during this one descent.
        if (nodeErrors.containsKey(path)) {
            ScanError scanError = nodeErrors.remove(path);
            // we went down into the erroneous node so we need to generate error events for
            // everything under it until the end of that node is reached
            // errorPath tracks a single node; if another erroneous node's listing starts before
            // this one ends, the outer node keeps errorPath and its error visitor until it ends.
            if (errorPath == null) {
                errorPath = path;
                delegate = new ProduceErrorChangeEventsVisitor(changeEvents, scanError);
            }
        }
        delegate.visit(entry);
    }

    @Override
    public void visit(IndexNodeListingEndMarkerEntry entry) {
        delegate.visit(entry);
    }

    @Override
    public void visit(IndexNodeEndMarkerEntry entry) {
        // The end marker is still visited by the error visitor before the default delegate is
        // restored, so the erroneous node's own end also gets an error event.
        delegate.visit(entry);
        if (errorPath != null && entry.getPath().equals(errorPath)) {
            errorPath = null;
            delegate = defaultDelegate;
        }
    }
}
