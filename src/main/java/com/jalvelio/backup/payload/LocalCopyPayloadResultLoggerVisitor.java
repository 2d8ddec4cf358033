/*
 * Adds each local copy payload result to the statistics accumulator and logs one info line for
 * every successful result. Error results go to a PayloadErrorResultProcessor built in the
 * constructor with the same statistics, string resources and logger. Every success kind logs the
 * same "added.localcopy" message, patched results included, with the full path joined by the
 * platform separator and the formatted total size.
 */
package com.jalvelio.backup.payload;

import com.jalvelio.backup.PayloadResult;
import com.jalvelio.backup.statistics.ProcessedStatisticsAccumulator;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.format.BytesToSize;
import com.google.common.base.Joiner;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalCopyPayloadResultLoggerVisitor implements PayloadResult.Visitor {
    private static final Logger LOGGER = LoggerFactory.getLogger(LocalCopyPayloadResultLoggerVisitor.class);

    private final StringResource strRes;
    private final ProcessedStatisticsAccumulator statistics;
    private final PayloadErrorResultProcessor payloadErrorResultProcessor;

    LocalCopyPayloadResultLoggerVisitor(StringResource strRes, ProcessedStatisticsAccumulator statistics,
            PayloadErrorResultProcessorFactory payloadErrorResultProcessorFactory) {
        this.strRes = strRes;
        this.statistics = statistics;
        // The processor shares the accumulator and logger, so error counts and lines end up
        // alongside the success ones.
        this.payloadErrorResultProcessor = payloadErrorResultProcessorFactory.create(statistics, strRes, LOGGER);
    }

    @Override
    public void visit(PayloadResult.Added result) {
        // For Added, the added size is the thumbprint size, while the processed size is the total
        // size.
        statistics.addAddedSize(result.getThumbprint().getSize());
        statistics.addMetaErrors(result.getMetaErrorCount());
        statistics.addItemProcessSize(result.getTotalSize());

        LOGGER.info(
                "{} {} ({})", strRes.getString("added.localcopy"), result.getPath().getFullPath(Joiner.on(File.separatorChar)),
                BytesToSize.format(result.getTotalSize()));
    }

    @Override
    public void visit(PayloadResult.ReAdded result) {
        statistics.addAddedSize(result.getThumbprint().getSize());
        // A re-added item also counts its patch size as data sent.
        statistics.addAddedSentSize(result.getPatchSize());
        statistics.addMetaErrors(result.getMetaErrorCount());
        statistics.addItemProcessSize(result.getTotalSize());

        LOGGER.info(
                "{} {} ({})", strRes.getString("added.localcopy"), result.getPath().getFullPath(Joiner.on(File.separatorChar)),
                BytesToSize.format(result.getTotalSize()));
    }

    @Override
    public void visit(PayloadResult.MetadataPatched result) {
        statistics.addMetaErrors(result.getMetaErrorCount());
        // Here the total size, not a thumbprint size, is counted as added.
        statistics.addAddedSize(result.getTotalSize());
        statistics.addItemProcessSize(result.getTotalSize());

        LOGGER.info(
                "{} {} ({})", strRes.getString("added.localcopy"), result.getPath().getFullPath(Joiner.on(File.separatorChar)),
                BytesToSize.format(result.getTotalSize()));
    }

    @Override
    public void visit(PayloadResult.Patched result) {
        // Patched results count the previous and new total sizes separately, with the patch size
        // counted as changed data sent.
        statistics.addPreviousSize(result.getPreviousTotalSize());
        statistics.addChangedSize(result.getTotalSize());
        statistics.addChangedSentSize(result.getPatchSize());
        statistics.addMetaErrors(result.getMetaErrorCount());
        statistics.addItemProcessSize(result.getTotalSize());

        LOGGER.info(
                "{} {} ({})", strRes.getString("added.localcopy"), result.getPath().getFullPath(Joiner.on(File.separatorChar)),
                BytesToSize.format(result.getTotalSize()));
    }

    @Override
    public void visit(PayloadResult.AddedError result) {
        // Each of the four error kinds is handed to the same processor unchanged.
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
