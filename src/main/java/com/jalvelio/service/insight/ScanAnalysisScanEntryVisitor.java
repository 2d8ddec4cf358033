/*
 * Receives scan entries and feeds them into an analysis accumulator, writing one file index record
 * for each scanned item. For a ScanItem it builds a SelectionItem from path and last-modified
 * time, asks the accumulator for an exclusion authority, adds the item, then fills a
 * DataStoreAgentFileIndexRecord with path, extension, size, times, flags, volume id and, when
 * known, file id and creation time before handing it to the index service. Nodes, errors and node
 * links go only to the accumulator. Volume id, network-path and archiving settings are fixed at
 * construction, so one instance describes the items of one volume.
 */
package com.jalvelio.service.insight;

import com.jalvelio.common.StringResource;
import com.jalvelio.scan.FileId;
import com.jalvelio.scan.MountInput;
import com.jalvelio.scan.ScanEntryVisitorAdapter;
import com.jalvelio.scan.ScanError;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.ScanNode;
import com.jalvelio.scan.ScanNodeLink;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.SelectionItem;
import com.jalvelio.service.insight.calculations.InsightFeatureItem;
import com.jalvelio.service.insight.calculations.InsightScanAnalysisAccumulator;
import com.jalvelio.service.insight.index.DataStoreAgentFileIndexService;
import com.jalvelio.service.insight.index.models.DataStoreAgentFileIndexRecord;
import com.jalvelio.service.insight.services.ScanAnalysisAdditionalInfoService;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScanAnalysisScanEntryVisitor
        extends ScanEntryVisitorAdapter {

    private static final Logger LOGGER = LoggerFactory.getLogger(ScanAnalysisScanEntryVisitor.class);
    private final InsightScanAnalysisAccumulator accumulator;

    private final DataStoreAgentFileIndexService dataStoreAgentFileIndexService;

    private final int volumeId;

    private final boolean isNetworkPath;

    private final boolean isArchivingSupported;

    private final ScanAnalysisAdditionalInfoService additionalInfoService;

    private final StringResource strRes;

    public ScanAnalysisScanEntryVisitor(
            InsightScanAnalysisAccumulator accumulator,
            DataStoreAgentFileIndexService dataStoreAgentFileIndexService,
            int volumeId,
            boolean isNetworkPath,
            boolean isArchivingSupported,
            ScanAnalysisAdditionalInfoService additionalInfoService,
            StringResource strRes) {

        this.accumulator = accumulator;
        this.dataStoreAgentFileIndexService = dataStoreAgentFileIndexService;
        this.volumeId = volumeId;
        this.isNetworkPath = isNetworkPath;
        this.isArchivingSupported = isArchivingSupported;
        this.additionalInfoService = additionalInfoService;
        this.strRes = strRes;
    }

    @Override
    public void visit(ScanItem item) {
        SelectionItem selectionItem =
                new SelectionItem(
                        item.getPath(),
                        item.getLastModified());

        // The authority is looked up once and reused both for the accumulator's counts and for the
        // EXCLUDED_BY_ flag, so the two cannot disagree.
        Optional<Authority> excludeAuthority =
                accumulator.isItemExcluded(selectionItem);

        accumulator.addItem(item, excludeAuthority);

        DataStoreAgentFileIndexRecord.Builder builder =
                new DataStoreAgentFileIndexRecord.Builder()
                        .path(item.getPath().getDisplayPath(File.separator))
                        .extension(
                                additionalInfoService.parseExtension(
                                        InsightScanAnalysisAccumulator.getExtension(
                                                item.getName())))
                        .size(item.getSize())
                        .lastModified(item.getLastModified())
                        .lastAccessed(item.getLastAccessed());

        adAdditionalInfo(item, builder, selectionItem, excludeAuthority);

        builder.volumeId(volumeId);

        // When the id equals FileId.UNKNOWN the builder's file id is left unset rather than given
        // an id value.
        if (item.getFileId() != FileId.UNKNOWN) {
            builder.fileId(item.getFileId().getId());
        }

        item.getCreationTime()
                .ifPresent(builder::creationTime);

        dataStoreAgentFileIndexService.addRecord(
                builder.build());
    }

    /**
     * Builds the record's flag list in a fixed order: BS or NS, then UNC, then stub flags, then
     * VSS and the feature type name, then EXCLUDED_BY_<AUTHORITY>. For example, a selected item on
     * a network path that is neither VSS-covered nor excluded gets BS, UNC and NO_STUB, plus
     * IS_STUB if it is already stubbed, because a network path alone makes canNotStub true.
     */
    private void adAdditionalInfo(
            ScanItem item,
            DataStoreAgentFileIndexRecord.Builder builder,
            SelectionItem selectionItem,
            Optional<Authority> excludeAuthority) {

        List<String> flags = new ArrayList<>();

        Optional<InsightFeatureItem> vssItemOptional =
                accumulator.isIncludedVssService(selectionItem);

        boolean includedVssService =
                vssItemOptional.isPresent();

        if ( accumulator.isIncluded(selectionItem)) {
            flags.add("BS");
        } else {
            flags.add("NS");
        }

        if ( isNetworkPath) {
            flags.add("UNC");
        }

        try {
            MountInput.StubResult stubResult =
                    additionalInfoService.getStub(item);

            // IS_STUB is only checked inside the NO_STUB branch, so an item that can still be
            // stubbed receives no stub flag at all.
            if ( canNotStub(
                    includedVssService,
                    stubResult.isStubbable())) {
                flags.add("NO_STUB");

                if (stubResult.isStubbed()) {
                    flags.add("IS_STUB");
                }
            }
        } catch (IOException ex) {
            flags.add("STUB_EXCEPTION");
            LOGGER.error(strRes.format(
                    "analysis.insight.stub.exception.0",
                    new Object[]{item.getPath().getFullPath(File.separator)}),
                    ex);
        }

        // For a VSS-covered item the record also gets the feature's component id, and the item's
        // size is counted towards that feature in the accumulator.
        if (includedVssService) {
            flags.add("VSS");
            InsightFeatureItem vssItem = vssItemOptional.get();
            flags.add(vssItem.getFeatureType().getName());
            builder.componentId(vssItem.getComponentId().toString());
            accumulator.addFeatureItem(vssItem, item.getSize());
        }

        // The authority's enum name is upper-cased, so Authority.System yields the flag
        // EXCLUDED_BY_SYSTEM.
        excludeAuthority
                .map(authority -> authority.name().toUpperCase())
                .ifPresent(authority -> flags.add(
                                MessageFormat.format(
                                        "EXCLUDED_BY_{0}",
                                        authority)
                        )
                );

        builder.flags(flags);
    }

    /**
     * Returns false only when archiving is supported, the path is local, the item is not covered
     * by a VSS service and the stub lookup reports it stubbable; any one of the four conditions
     * failing makes it true.
     */
    private boolean canNotStub(
            boolean includedVssService,
            boolean isStubbable) {

        return !isArchivingSupported ||
                isNetworkPath ||
                includedVssService ||
                !isStubbable;
    }

    /**
     * Nodes, errors and links produce no index record; only the accumulator sees them.
     */
    @Override
    public void visit(ScanNode scanNode) {
        accumulator.addNode(scanNode);
    }

    @Override
    public void visit(ScanError scanError) {
        accumulator.addError(scanError);
    }

    @Override
    public void visit(ScanNodeLink scanNodeLink) {
        accumulator.addNodeLink(scanNodeLink);
    }
}
