/*
 * Turns each payload result into updates on the shared ProcessedStatisticsAccumulator plus one
 * info log line. The four success kinds (added, re-added, metadata-patched, patched) first add
 * their sizes and metadata error counts to the statistics. They then log the full path, joined
 * with the platform separator, and a formatted size. The four error kinds all go to one
 * PayloadErrorResultProcessor, built in the constructor from the same statistics, string resource
 * and logger. Added and re-added lines get a "deduplicated" suffix unless the thumbprint's hash
 * type is EMBEDDED. Patched and metadata-patched lines carry the DETAIL marker.
 */
package com.jalvelio.backup.payload;

import com.jalvelio.backup.PayloadResult;
import com.jalvelio.backup.statistics.ProcessedStatisticsAccumulator;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.format.BytesToSize;
import com.jalvelio.common.hash.HashType;
import com.jalvelio.common.log.Markers;
import com.jalvelio.common.treepath.TreePath;
import com.google.common.base.Joiner;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeduplicatePayloadResultLoggerVisitor implements PayloadResult.Visitor {

    /**
     * The error processor is built with this logger, so error lines appear under this class's
     * logger name.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(DeduplicatePayloadResultLoggerVisitor.class);

    private final StringResource strRes;
    private final ProcessedStatisticsAccumulator statistics;
    private final PayloadErrorResultProcessor errorResultProcessor;

    public DeduplicatePayloadResultLoggerVisitor(StringResource strRes, ProcessedStatisticsAccumulator statistics, PayloadErrorResultProcessorFactory factory) {
        this.strRes = strRes;
        this.statistics = statistics;
        // The factory gets the same statistics instance, so error results are counted in the same
        // accumulator as successes.
        this.errorResultProcessor = factory.create(statistics, strRes, LOGGER);
    }

    @Override
    public void visit(PayloadResult.Added result) {
        // Added size comes from the thumbprint, bytes sent from the patch size, and item process
        // size from the total size; the logged size is also the total size.
        statistics.addAddedSize(result.getThumbprint().getSize());
        statistics.addAddedSentSize(result.getPatchSize());
        statistics.addMetaErrors(result.getMetaErrorCount());
        statistics.addItemProcessSize(result.getTotalSize());

        // The hash type changes only the log format; the statistics above are updated the same way
        // in both branches.
        if (result.getThumbprint().getHash().getType() == HashType.EMBEDDED) {
            // Entries with embedded hashes added.
            LOGGER.info("{} {} ({})",
                    strRes.getString("added"),
                    result.getPath().getFullPath(Joiner.on(File.separatorChar)),
                    BytesToSize.format(result.getTotalSize())
            );
        } else {
            // Entries added with deduplication
            LOGGER.info("{} {} ({} {})",
                    strRes.getString("added"),
                    result.getPath().getFullPath(Joiner.on(File.separatorChar)),
                    BytesToSize.format(result.getTotalSize()),
                    strRes.format("deduplicated")
            );
        }
    }

    @Override
    public void visit(PayloadResult.ReAdded result) {
        // Statistics are updated exactly as for Added; only the "re-added" label in the log
        // differs.
        statistics.addAddedSize(result.getThumbprint().getSize());
        statistics.addAddedSentSize(result.getPatchSize());
        statistics.addMetaErrors(result.getMetaErrorCount());
        statistics.addItemProcessSize(result.getTotalSize());

        if (result.getThumbprint().getHash().getType() == HashType.EMBEDDED) {
            // Entries with embedded hashes re-added
            LOGGER.info("{} {} ({})",
                    strRes.getString("re-added"),
                    result.getPath().getFullPath(Joiner.on(File.separatorChar)),
                    BytesToSize.format(result.getTotalSize())
            );
        } else {
            // Entries re-added with deduplication
            LOGGER.info("{} {} ({} {})",
                    strRes.getString("re-added"),
                    result.getPath().getFullPath(Joiner.on(File.separatorChar)),
                    BytesToSize.format(result.getTotalSize()),
                    strRes.format("deduplicated"));
        }
    }

    @Override
    public void visit(PayloadResult.MetadataPatched result) {
        // Only metadata errors and item process size are recorded; no added, changed, previous or
        // sent size is counted for metadata-only results.
        statistics.addMetaErrors(result.getMetaErrorCount());
        statistics.addItemProcessSize(result.getTotalSize());

        LOGGER.info(Markers.DETAIL, "{} {}", strRes.getString("metadata.patched"), result.getPath().getFullPath(Joiner.on(File.separatorChar)));
    }

    @Override
    public void visit(PayloadResult.Patched result) {
        // Unpacks the result so the statistics and logging sit in one helper that takes plain
        // values.
        logPatched(
                result.getPath(),
                result.getPreviousTotalSize(),
                result.getTotalSize(),
                result.getPatchSize(),
                result.getMetaErrorCount()
        );
    }

    /**
     * Previous total size counts as previous size, the new total as both changed size and item
     * process size, and the patch size as bytes sent.
     */
    private void logPatched(TreePath path, long previousTotalSize, long totalSize, long patchedSize, int metaErrorCount) {
        statistics.addPreviousSize(previousTotalSize);
        statistics.addChangedSize(totalSize);
        statistics.addChangedSentSize(patchedSize);
        statistics.addMetaErrors(metaErrorCount);
        statistics.addItemProcessSize(totalSize);

        // The logged size is previous total plus patch size, not the new total: a previous size of
        // 1000 with a 200-byte patch logs 1200 even when the total is 1150.
        LOGGER.info(Markers.DETAIL, "{} {} ({} {})",
                strRes.getString("patched"),
                path.getFullPath(Joiner.on(File.separatorChar)),
                BytesToSize.format(previousTotalSize + patchedSize),
                strRes.format("deduplicated")
        );
    }

    @Override
    public void visit(PayloadResult.AddedError result) {
        // All four error kinds share this one processor, so they are counted and logged the same
        // way.
        errorResultProcessor.process(result);
    }

    @Override
    public void visit(PayloadResult.ReAddedError result) {
        errorResultProcessor.process(result);
    }

    @Override
    public void visit(PayloadResult.PatchedError result) {
        errorResultProcessor.process(result);
    }

    @Override
    public void visit(PayloadResult.MetadataPatchedError result) {
        errorResultProcessor.process(result);
    }
}
