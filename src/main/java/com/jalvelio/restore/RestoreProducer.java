package com.jalvelio.restore;

import com.jalvelio.change.AddedChangeEvent;
import com.jalvelio.change.ChangeEventVisitor;
import com.jalvelio.change.DeletedChangeEvent;
import com.jalvelio.change.ErrorChangeEvent;
import com.jalvelio.change.ItemDataChangeEvent;
import com.jalvelio.change.ItemMetaChangeEvent;
import com.jalvelio.change.ItemMissingChangeEvent;
import com.jalvelio.change.LinkMetaChangeEvent;
import com.jalvelio.change.NoChangeEvent;
import com.jalvelio.change.RemovedChangeEvent;
import com.jalvelio.common.StringResource;
import com.jalvelio.index.AbstractIndexEntryVisitor;
import com.jalvelio.index.BooleanIndexEntryVisitor;
import com.jalvelio.index.IndexEntry;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.index.IndexLinkCommonEntry;
import com.jalvelio.index.IndexNodeCommonEntry;
import com.jalvelio.index.IndexNodeEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingStartMarkerEntry;
import com.jalvelio.scan.MountOutput;
import com.google.common.base.Preconditions;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns the change events between a backup index (the source) and the restore target into restore
 * actions. The index side of an event is what is restored; the scan side is what the target
 * already holds.
 * <ul>
 * <li>an entry only in the backup ({@link RemovedChangeEvent}) is restored in full;</li>
 * <li>an item whose data differs ({@link ItemDataChangeEvent}) or whose data is missing at the
 * target ({@link ItemMissingChangeEvent}) is restored in full, the data visitor deciding by the
 * overwrite flag whether the existing item is replaced;</li>
 * <li>an entry that differs only in metadata gets its metadata restored when restoreExtra or
 * overwrite is set (the extra data only with restoreExtra);</li>
 * <li>an unchanged entry is left as it is, and an entry only at the target is not touched;</li>
 * <li>an entry that could not be read at the target is restored from the backup.</li>
 * </ul>
 * Every index entry passes the filter exactly once, in index order; only accepted entries are
 * restored. Nodes and their markers always reach the data visitor, so directories below an
 * unchanged one can still be created.
 */
public class RestoreProducer implements ChangeEventVisitor {

    private static final Logger LOGGER = LoggerFactory.getLogger(RestoreProducer.class);

    private final RestoreDataVisitor restoreDataVisitor;
    private final RestoreMetaVisitor restoreMetaVisitor;
    private final BooleanIndexEntryVisitor filter;
    private final RestoreAccumulator accumulator;
    private final MountOutput mountOutput;
    private final StringResource strRes;
    private final boolean overwrite;
    private final boolean restoreExtra;

    /**
     * The flags are fixed for the whole restore, and every object argument is checked for null.
     */
    RestoreProducer(RestoreDataVisitor restoreDataVisitor, RestoreMetaVisitor restoreMetaVisitor, BooleanIndexEntryVisitor filter,
                    RestoreAccumulator accumulator, MountOutput mountOutput, StringResource strRes, boolean overwrite, boolean restoreExtra) {
        this.restoreDataVisitor = Preconditions.checkNotNull(restoreDataVisitor, "restoreDataVisitor");
        this.restoreMetaVisitor = Preconditions.checkNotNull(restoreMetaVisitor, "restoreMetaVisitor");
        this.filter = Preconditions.checkNotNull(filter, "filter");
        this.accumulator = Preconditions.checkNotNull(accumulator, "accumulator");
        this.mountOutput = Preconditions.checkNotNull(mountOutput, "mountOutput");
        this.strRes = Preconditions.checkNotNull(strRes, "strRes");
        this.overwrite = overwrite;
        this.restoreExtra = restoreExtra;
    }

    /**
     * Runs the entry through the filter and tells whether it is to be restored; the last path of
     * the accumulator follows every accepted entry.
     */
    private boolean accept(IndexEntry entry) {
        // Every path that handles an index entry goes through here, so the filter sees each entry
        // once. A rejected entry leaves the last path unchanged.
        if (!entry.accept(filter)) {
            return false;
        }
        accumulator.setLastPath(entry.getPath());
        return true;
    }

    private void restore(IndexEntry entry) {
        if (accept(entry)) {
            // The entry dispatches itself to the data visitor's visit method for its own type.
            entry.accept(restoreDataVisitor);
        }
    }

    private void restoreMeta(IndexEntry entry) {
        if (!accept(entry)) {
            return;
        }
        // Either flag enables the metadata restore. With neither flag, the entry still counts as
        // accepted and moves the last path.
        if (restoreExtra || overwrite) {
            entry.accept(restoreMetaVisitor);
        } else {
            LOGGER.debug("Metadata of {} differs and is left unchanged", entry.getPath());
        }
    }

    /**
     * Unchanged items and links are counted as skipped; nodes and markers still go to the data
     * visitor, which keeps track of the directories of the restored entries.
     */
    private void keep(IndexEntry entry) {
        if (!accept(entry)) {
            return;
        }
        // Items and links are only counted here, and nothing is written for them.
        entry.accept(new AbstractIndexEntryVisitor() {
            @Override
            public void visit(IndexItemCommonEntry indexItemEntry) {
                // The skipped size is the backed-up size from the thumbprint, not the size found
                // at the target.
                accumulator.getExecution().addSkippedItem(indexItemEntry.getThumbprint().getSize());
                // The guard keeps the output path from being built when debug logging is off.
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("{} is unchanged, skipping", mountOutput.getItemOutputPath(indexItemEntry.getPath())
                            .getFinalTreePath().getDisplayPath(File.separator));
                }
            }

            @Override
            public void visit(IndexLinkCommonEntry indexLinkEntry) {
                switch (indexLinkEntry.getLinkType()) {
                    case NODE:
                        accumulator.getExecution().addSkippedNodeLink();
                        break;
                    case ITEM:
                        accumulator.getExecution().addSkippedItemLink();
                        break;
                    default:
                        // A link type other than these two ends the restore with an error.
                        throw new AssertionError("Unimplemented link type " + indexLinkEntry.getLinkType());
                }
            }

            @Override
            public void visit(IndexNodeCommonEntry indexNodeEntry) {
                restoreDataVisitor.visit(indexNodeEntry);
            }

            @Override
            public void visit(IndexNodeListingStartMarkerEntry entry) {
                restoreDataVisitor.visit(entry);
            }

            @Override
            public void visit(IndexNodeListingEndMarkerEntry entry) {
                restoreDataVisitor.visit(entry);
            }

            @Override
            public void visit(IndexNodeEndMarkerEntry entry) {
                restoreDataVisitor.visit(entry);
            }
        });
    }

    @Override
    public void visit(RemovedChangeEvent event) {
        restore(event.getIndexEntry());
    }

    @Override
    public void visit(ItemDataChangeEvent event) {
        restore(event.getIndexItem());
    }

    @Override
    public void visit(ItemMissingChangeEvent event) {
        restore(event.getIndexItem());
    }

    @Override
    public void visit(ItemMetaChangeEvent event) {
        // Item and link metadata events share one rule: only restoreExtra or overwrite lets them
        // write.
        restoreMeta(event.getIndexItem());
    }

    @Override
    public void visit(LinkMetaChangeEvent event) {
        restoreMeta(event.getIndexLink());
    }

    @Override
    public void visit(NoChangeEvent event) {
        keep(event.getIndexEntry());
    }

    @Override
    public void visit(ErrorChangeEvent event) {
        // The target could not be read there; what the backup holds is restored.
        if (event.getIndexEntry().isPresent()) {
            LOGGER.warn("{} could not be read at the target ({}), restoring it from the backup",
                    event.getScanError().getPath().getDisplayPath(File.separator), event.getScanError().getError());
            // The entry still passes the filter like any other, so a rejected entry is logged but
            // not restored.
            restore(event.getIndexEntry().get());
        }
    }

    /**
     * The filter is never called for target-only events, so it sees only index entries.
     */
    @Override
    public void visit(AddedChangeEvent event) {
        // Only at the target: not part of the backup, left as it is.
    }

    @Override
    public void visit(DeletedChangeEvent event) {
        // Only at the target: not part of the backup, left as it is.
    }
}
