/*
 * Visits index entries and, for each item, link or node, asks the mount output for the matching
 * output object and calls writeMeta on it, logging each success as a detail line. Items always get
 * an output, while links and nodes are skipped when the mount output returns an empty Optional. An
 * interrupted write stops the visit by throwing PayloadInterruptedException; any other IOException
 * adds one warning to the execution statistics and the visit goes on. Marker entries are ignored.
 */
package com.jalvelio.restore;

import com.jalvelio.IOExceptionUtils;
import com.jalvelio.backup.PayloadInterruptedException;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.log.Markers;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.index.IndexEntryVisitor;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.index.IndexLinkCommonEntry;
import com.jalvelio.index.IndexNodeCommonEntry;
import com.jalvelio.index.IndexNodeEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingStartMarkerEntry;
import com.jalvelio.scan.EntryOutput;
import com.jalvelio.scan.ItemOutput;
import com.jalvelio.scan.LinkOutput;
import com.jalvelio.scan.MountOutput;
import com.jalvelio.scan.NodeOutput;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Restores only the metadata (last modified time and, when restoreExtra is set, the extra data) of
 * entries whose data is already in place at the target. Nothing is created and no data is
 * written. A failure is a warning, since the entry itself exists.
 */
public final class RestoreMetaVisitor implements IndexEntryVisitor {

    private static final Logger LOGGER = LoggerFactory.getLogger(RestoreMetaVisitor.class);

    private final MountOutput mountOutput;
    private final RestoreAccumulator statistics;
    private final StringResource strRes;
    private final boolean restoreExtra;

    /**
     * Package-private; restoreExtra is passed on unchanged to every create call.
     */
    RestoreMetaVisitor(MountOutput mountOutput, RestoreAccumulator statistics, StringResource strRes, boolean restoreExtra) {
        this.mountOutput = Preconditions.checkNotNull(mountOutput, "mountOutput");
        this.statistics = Preconditions.checkNotNull(statistics, "statistics");
        this.strRes = Preconditions.checkNotNull(strRes, "strRes");
        this.restoreExtra = restoreExtra;
    }

    @Override
    public void visit(IndexItemCommonEntry indexItemEntry) {
        // The item's output path is resolved through the mount output first, and the messages then
        // show that output's final path rather than the index path.
        ItemOutput itemOutput = mountOutput.createItem(mountOutput.getItemOutputPath(indexItemEntry.getPath()),
                indexItemEntry.getThumbprint().getSize(), indexItemEntry.getDataFormat(), indexItemEntry.getLastModified(),
                indexItemEntry.getExtra(), restoreExtra);
        writeMeta(itemOutput, itemOutput.getOutputPath().getFinalTreePath());
    }

    @Override
    public void visit(IndexLinkCommonEntry indexLinkEntry) {
        Optional<LinkOutput> linkOutput;
        switch (indexLinkEntry.getLinkType()) {
            case NODE:
                // Node links and item links use separate factory methods but the same write step;
                // messages show the link output's own path.
                linkOutput = mountOutput.createNodeLink(indexLinkEntry.getPath(), indexLinkEntry.getLastModified(),
                        indexLinkEntry.getExtra(), restoreExtra);
                break;
            case ITEM:
                linkOutput = mountOutput.createItemLink(indexLinkEntry.getPath(), indexLinkEntry.getLastModified(),
                        indexLinkEntry.getExtra(), restoreExtra);
                break;
            default:
                // A link type without a case here fails with AssertionError instead of being
                // skipped.
                throw new AssertionError("Unimplemented link type " + indexLinkEntry.getLinkType());
        }
        linkOutput.ifPresent(output -> writeMeta(output, output.getOutputPath()));
    }

    @Override
    public void visit(IndexNodeCommonEntry indexNodeEntry) {
        // The index path is passed as both arguments, and the messages show that index path,
        // unlike items and links.
        Optional<NodeOutput> nodeOutput = mountOutput.createNode(indexNodeEntry.getPath(), indexNodeEntry.getPath(),
                indexNodeEntry.getLastModified(), indexNodeEntry.getExtra(), restoreExtra);
        nodeOutput.ifPresent(output -> writeMeta(output, indexNodeEntry.getPath()));
    }

    @Override
    public void visit(IndexNodeListingStartMarkerEntry entry) {
        // Nothing to do; the node's metadata is written when the node entry is visited.
    }

    @Override
    public void visit(IndexNodeListingEndMarkerEntry entry) {
        // Nothing to do.
    }

    @Override
    public void visit(IndexNodeEndMarkerEntry entry) {
        // Nothing to do.
    }

    /**
     * Shared by all three entry kinds; path is used only in the log messages.
     */
    private void writeMeta(EntryOutput output, TreePath path) {
        try {
            output.writeMeta();
            // Logged under the DETAIL marker, so these per-entry lines can be filtered apart from
            // ordinary info output.
            LOGGER.info(Markers.DETAIL, strRes.format("restored", path.getDisplayPath(File.separator)));
        } catch (InterruptedIOException ex) {
            // Rethrown unchecked so an interruption ends the visit instead of being counted as a
            // warning.
            throw new PayloadInterruptedException(ex);
        } catch (IOException ex) {
            statistics.getExecution().addWarning();
            // The exception is passed to the logger as well, so its stack trace accompanies the
            // localized reason.
            LOGGER.warn(strRes.format("restore.extra.data.failed", path.getDisplayPath(File.separator),
                    IOExceptionUtils.getReason(strRes, ex)), ex);
        }
    }
}
