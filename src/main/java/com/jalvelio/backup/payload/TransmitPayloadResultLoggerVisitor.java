/*
 * Turns each payload result into statistics updates and one detail log line, and hands every error
 * result to a PayloadErrorResultProcessor built from the same statistics, string resource and this
 * class's logger. Success visits update the accumulator before logging, so each logged result has
 * already been counted; error visits neither log nor count anything here.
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

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class TransmitPayloadResultLoggerVisitor implements PayloadResult.Visitor {
    private final StringResource strRes;
    private final ProcessedStatisticsAccumulator statistics;
    private final PayloadErrorResultProcessor payloadErrorResultProcessor;

    public TransmitPayloadResultLoggerVisitor(
            StringResource strRes,
            ProcessedStatisticsAccumulator statistics,
            PayloadErrorResultProcessorFactory payloadErrorResultProcessorFactory) {

        this.strRes = strRes;
        this.statistics = statistics;
        // The error processor shares this visitor's statistics and logger, so error handling
        // reports into the same accumulator and log as the sizes below.
        this.payloadErrorResultProcessor = payloadErrorResultProcessorFactory.create(statistics, strRes, log);
    }

    /**
     * Counts the thumbprint size as added and the patch size as sent; the log shows total size
     * "to" patch size, both passed through BytesToSize.format.
     */
    @Override
    public void visit(PayloadResult.Added result) {
        statistics.addAddedSize(result.getThumbprint().getSize());
        statistics.addAddedSentSize(result.getPatchSize());
        statistics.addMetaErrors(result.getMetaErrorCount());
        statistics.addItemProcessSize(result.getTotalSize());

        log.info(Markers.DETAIL, "{} {} ({} {} {})",
                strRes.getString("added"),
                result.getPath().getFullPath(Joiner.on(File.separatorChar)),
                BytesToSize.format(result.getTotalSize()),
                strRes.getString("to"),
                BytesToSize.format(result.getPatchSize())
        );
    }

    /**
     * Counted exactly like Added, into the added sizes; only the re-added label differs in the
     * log.
     */
    @Override
    public void visit(PayloadResult.ReAdded result) {
        statistics.addAddedSize(result.getThumbprint().getSize());
        statistics.addAddedSentSize(result.getPatchSize());
        statistics.addMetaErrors(result.getMetaErrorCount());
        statistics.addItemProcessSize(result.getTotalSize());

        log.info(Markers.DETAIL, "{} {} ({} {} {})",
                strRes.getString("re-added"),
                result.getPath().getFullPath(Joiner.on(File.separatorChar)),
                BytesToSize.format(result.getTotalSize()),
                strRes.getString("to"),
                BytesToSize.format(result.getPatchSize())
        );
    }

    /**
     * Metadata-only change: the total size goes into the meta-changed tally, only the processed
     * size counts toward item processing, and nothing is counted as sent.
     */
    @Override
    public void visit(PayloadResult.MetadataPatched result) {
        statistics.addMetaErrors(result.getMetaErrorCount());
        statistics.addMetaChangedSize(result.getTotalSize());
        statistics.addItemProcessSize(result.getProcessedSize());

        log.info(Markers.DETAIL, "{} {}",
                strRes.getString("metadata.patched"),
                result.getPath().getFullPath(Joiner.on(File.separatorChar))
        );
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
     * Records the previous size, the new total as changed size, the patch size as sent, and the
     * total again as processed size. The log reads previous + patch -> total; for example a 100 MB
     * file sent with a 5 MB patch and ending at 102 MB logs 100 MB + 5 MB -> 102 MB in BytesToSize
     * form.
     */
    @SuppressWarnings("OverloadedVarargsMethod")
    private void logPatched(TreePath path, long previousTotalSize, long totalSize, long patchedSize, int metaErrorCount) {
        statistics.addPreviousSize(previousTotalSize);
        statistics.addChangedSize(totalSize);
        statistics.addChangedSentSize(patchedSize);
        statistics.addMetaErrors(metaErrorCount);
        statistics.addItemProcessSize(totalSize);

        log.info(Markers.DETAIL, "{} {} ({} + {} -> {})",
                strRes.getString("patched"),
                path.getFullPath(Joiner.on(File.separatorChar)),
                BytesToSize.format(previousTotalSize),
                BytesToSize.format(patchedSize),
                BytesToSize.format(totalSize)
        );
    }

    /**
     * All four error kinds are handed to the shared processor without touching statistics in this
     * class.
     */
    @Override
    public void visit(PayloadResult.AddedError result) {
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
