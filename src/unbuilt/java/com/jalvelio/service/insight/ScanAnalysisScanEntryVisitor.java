/*
 * Feeds scan entries into an InsightScanAnalysisAccumulator as the scan walks them, sending items,
 * nodes, errors and node links each to the matching accumulator method. For an item, it first asks
 * the accumulator which authority, if any, excludes it. It then records the item with that answer
 * and adds the item's size to a feature item when the accumulator matches one.
 */
package com.jalvelio.service.insight;

import com.jalvelio.scan.ScanEntryVisitorAdapter;
import com.jalvelio.scan.ScanError;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.ScanNode;
import com.jalvelio.scan.ScanNodeLink;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.SelectionItem;
import com.jalvelio.service.insight.calculations.InsightFeatureItem;
import com.jalvelio.service.insight.calculations.InsightScanAnalysisAccumulator;

import java.util.Optional;

public class ScanAnalysisScanEntryVisitor extends ScanEntryVisitorAdapter {
    private final InsightScanAnalysisAccumulator accumulator;

    public ScanAnalysisScanEntryVisitor(InsightScanAnalysisAccumulator accumulator) {
        this.accumulator = accumulator;
    }

    public void visit(ScanItem item) {
        // The selection check works on the path and the last-modified time only.
        final SelectionItem  selectionItem = new SelectionItem(item.getPath(), item.getLastModified());
        final Optional<Authority> excludeAuthority = accumulator.isItemExcluded(selectionItem);
        accumulator.addItem(item, excludeAuthority);
        addAdditionalInfo(item, selectionItem);
    }

    private void addAdditionalInfo(final ScanItem item, final SelectionItem selectionItem) {
        final Optional<InsightFeatureItem> vssItemOptional = accumulator.isIncludedVssService(selectionItem);
        // The feature size is added whether or not the item was excluded.
        boolean includedVssService = vssItemOptional.isPresent();
        if (includedVssService) {
            final InsightFeatureItem vssItem = vssItemOptional.get();
            accumulator.addFeatureItem(vssItem, item.getSize());
        }
    }

    public void visit(ScanNode scanNode) {
        accumulator.addNode(scanNode);
    }

    public void visit(ScanError scanError) {
        accumulator.addError(scanError);
    }

    public void visit(ScanNodeLink scanNodeLink) {
        accumulator.addNodeLink(scanNodeLink);
    }
}
