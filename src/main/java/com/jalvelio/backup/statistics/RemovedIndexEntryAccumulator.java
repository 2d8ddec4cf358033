/*
 * Records index entries as removed in a selection accumulator. Each item, link or node entry first
 * sets the accumulator's last path, then raises the matching removed counter, and then logs the
 * entry's full path through the "removed.entry" message. Listing and node-end marker entries
 * change nothing.
 */
package com.jalvelio.backup.statistics;

import com.jalvelio.common.StringResource;
import com.jalvelio.index.IndexEntryVisitor;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.index.IndexLinkCommonEntry;
import com.jalvelio.index.IndexNodeCommonEntry;
import com.jalvelio.index.IndexNodeEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingStartMarkerEntry;
import com.google.common.base.Joiner;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemovedIndexEntryAccumulator implements IndexEntryVisitor {
    private final static Logger LOGGER = LoggerFactory.getLogger(RemovedIndexEntryAccumulator.class);

    /**
     * Joins path parts with the platform separator. For example, the parts a, b, c are logged as
     * a/b/c on Unix and a\b\c on Windows.
     */
    private final Joiner joiner = Joiner.on(File.separatorChar);
    private final SelectionStatisticsAccumulator accumulator;
    private final StringResource strRes;

    RemovedIndexEntryAccumulator(SelectionStatisticsAccumulator accumulator, StringResource strRes) {
        this.accumulator = accumulator;
        this.strRes = strRes;
    }

    public void visit(IndexItemCommonEntry entry) {
        accumulator.setLastPath(entry.getPath());
        // The item's size is taken from its thumbprint and is added to the removed total.
        accumulator.removeItem(entry.getThumbprint().getSize());
        LOGGER.info(strRes.format("removed.entry", entry.getPath().getFullPath(joiner)));
    }

    public void visit(IndexLinkCommonEntry entry) {
        accumulator.setLastPath(entry.getPath());
        accumulator.removeLink();
        LOGGER.info(strRes.format("removed.entry", entry.getPath().getFullPath(joiner)));
    }

    public void visit(IndexNodeCommonEntry entry) {
        accumulator.setLastPath(entry.getPath());
        accumulator.removeNode();
        LOGGER.info(strRes.format("removed.entry", entry.getPath().getFullPath(joiner)));
    }

    /**
     * Marker entries only delimit node listings and have no counter, so they are skipped without
     * setting the last path.
     */
    @Override
    public void visit(IndexNodeListingStartMarkerEntry entry) {
        // ignore
    }

    @Override
    public void visit(IndexNodeListingEndMarkerEntry entry) {
        // ignore
    }

    @Override
    public void visit(IndexNodeEndMarkerEntry entry) {
        // ignore
    }
}
