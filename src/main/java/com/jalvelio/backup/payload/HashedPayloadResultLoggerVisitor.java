/*
 * Turns each payload result into updates on the shared ProcessedStatisticsAccumulator plus a
 * DETAIL-marked log line. Successes first add their sizes and metadata error counts to the
 * statistics. Added, re-added and patched results all log the "hashed.file.0" message, formatted
 * with the full path, followed by a size. The log therefore does not tell them apart, but the
 * statistics do. Metadata-patched results log their own label, and all four error kinds go to one
 * PayloadErrorResultProcessor built from the same statistics, string resource and logger.
 */
package com.jalvelio.backup.payload;

import com.jalvelio.backup.PayloadResult;
import com.jalvelio.backup.statistics.ProcessedStatisticsAccumulator;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.format.BytesToSize;
import com.jalvelio.common.log.Markers;
import com.jalvelio.common.treepath.TreePath;
import com.google.common.base.Joiner;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HashedPayloadResultLoggerVisitor implements PayloadResult.Visitor {

    /**
     * Passed to the error processor, so error lines appear under this class's logger name.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(HashedPayloadResultLoggerVisitor.class);

    private final StringResource strRes;
    private final ProcessedStatisticsAccumulator statistics;
    private final PayloadErrorResultProcessor payloadErrorResultProcessor;

    public HashedPayloadResultLoggerVisitor(
            StringResource strRes,
            ProcessedStatisticsAccumulator statistics,
            PayloadErrorResultProcessorFactory payloadErrorResultProcessorFactory
    ) {
        this.strRes = strRes;
        this.statistics = statistics;
        // The processor shares this statistics instance, so errors count in the same totals as
        // successes.
        this.payloadErrorResultProcessor = payloadErrorResultProcessorFactory.create(statistics, strRes, LOGGER);
    }

    @Override
    public void visit(PayloadResult.Added result) {

        // Added size comes from the thumbprint, bytes sent from the patch size, and item process
        // size and logged size from the total size.
        statistics.addAddedSize(result.getThumbprint().getSize());
        statistics.addAddedSentSize(result.getPatchSize());
        statistics.addMetaErrors(result.getMetaErrorCount());
        statistics.addItemProcessSize(result.getTotalSize());

        // The path is substituted into the localized message by strRes.format, not given as a
        // separate placeholder; only the size fills the second placeholder.
        LOGGER.info(
                Markers.DETAIL,
                "{} ({})",
                strRes.format("hashed.file.0", result.getPath().getFullPath(Joiner.on(File.separatorChar))),
                BytesToSize.format(result.getTotalSize())
        );
    }

    @Override
    public void visit(PayloadResult.ReAdded result) {

        // Statistics and log line match Added exactly, so re-added items look the same in the log.
        statistics.addAddedSize(result.getThumbprint().getSize());
        statistics.addAddedSentSize(result.getPatchSize());
        statistics.addMetaErrors(result.getMetaErrorCount());
        statistics.addItemProcessSize(result.getTotalSize());

        LOGGER.info(
                Markers.DETAIL,
                "{} ({})",
                strRes.format("hashed.file.0", result.getPath().getFullPath(Joiner.on(File.separatorChar))),
                BytesToSize.format(result.getTotalSize())
        );
    }

    @Override
    public void visit(PayloadResult.MetadataPatched result) {

        // Only metadata errors and item process size are counted; no added, changed or sent size
        // is recorded.
        statistics.addMetaErrors(result.getMetaErrorCount());
        statistics.addItemProcessSize(result.getTotalSize());

        LOGGER.info(Markers.DETAIL, "{} {}", strRes.getString("metadata.patched"), result.getPath().getFullPath(Joiner.on(File.separatorChar)));
    }

    @Override
    public void visit(PayloadResult.Patched result) {
        logPatched(
                result.getPath(),
                result.getPreviousTotalSize(),
                result.getTotalSize(),
                result.getPatchSize(),
                result.getMetaErrorCount()
        );
    }

    /**
     * Previous total counts as previous size, the new total as both changed size and item process
     * size, and the patch size as bytes sent.
     */
    private void logPatched(TreePath path, long previousTotalSize, long totalSize, long patchedSize, int metaErrorCount) {
        statistics.addPreviousSize(previousTotalSize);
        statistics.addChangedSize(totalSize);
        statistics.addChangedSentSize(patchedSize);
        statistics.addMetaErrors(metaErrorCount);
        statistics.addItemProcessSize(totalSize);

        // The logged size is previous total plus patch size: a 4096-byte previous size with a
        // 512-byte patch logs 4608, whatever the new total is.
        LOGGER.info(
                Markers.DETAIL,
                "{} ({})",
                strRes.format("hashed.file.0", path.getFullPath(Joiner.on(File.separatorChar))),
                BytesToSize.format(previousTotalSize + patchedSize)
        );
    }

    @Override
    public void visit(PayloadResult.AddedError result) {
        // Every error kind goes to the same processor and is handled the same way.
        payloadErrorResultProcessor.process(result);
    }

    @Override
    public void visit(PayloadResult.ReAddedError result) {
        payloadErrorResultProcessor.process(result);
    }

    @Override
    public void visit(PayloadResult.PatchedError result) {
        payloadErrorResultProcessor.process(result);
    }

    @Override
    public void visit(PayloadResult.MetadataPatchedError result) {
        payloadErrorResultProcessor.process(result);
    }
}
