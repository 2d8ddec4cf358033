/*
 * Turns per-mount analysis results into an AnalysisTaskSummary and writes a readable report
 * through SLF4J: an error notice if needed, a block per mount, an overall block with protection
 * percentages and error count, and a final status line. Texts come from StringResource keys,
 * numbers are filled in with MessageFormat and sizes with BytesToSize. logResults returns the
 * summary so the caller can reuse the totals, and getStatus can also be called alone to build just
 * the status line.
 */
package com.jalvelio.service.insight;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.format.BytesToSize;
import com.jalvelio.common.issue.IssueSummary;
import com.jalvelio.selection.Authority;
import com.jalvelio.service.insight.calculations.ScanAnalysisMountResult;
import com.google.common.math.LongMath;

import java.io.File;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScanAnalysisTaskResultsLogger {
    private static final Logger LOGGER = LoggerFactory.getLogger(ScanAnalysisTaskResultsLogger.class);

    private final StringResource strRes;

    public ScanAnalysisTaskResultsLogger(StringResource strRes) {
        this.strRes = strRes;
    }

    /**
     * Building the summary enforces the mount-point ordering, so an unsorted list throws here
     * before anything is logged.
     */
    public AnalysisTaskSummary logResults(List<ScanAnalysisMountResult> result, IssueSummary issueSummary) {
        AnalysisTaskSummary summary =
                new AnalysisTaskSummary(result);

        if (summary.anyErrors()) {
            LOGGER.error(strRes.getString("analysis.summary.errors.encountered"));
        }

        LOGGER.info("");
        LOGGER.info(strRes.getString("results"));

        for (ScanAnalysisMountResult mountResult : summary.getMounts()) {
            LOGGER.info(strRes.format(
                    "mount",
                    new Object[]{mountResult.getMountPoint().getDisplayPath(File.separator)}));

            LOGGER.info(MessageFormat.format(
                    strRes.getString("analysis.summary.total.files.0.1"),
                    mountResult.getTotal().getItemCount(),
                    BytesToSize.format(mountResult.getTotal().getTotalSize())));

            LOGGER.info(MessageFormat.format(
                    strRes.getString("analysis.summary.excluded.by.system.files.0.1"),
                    mountResult.getExcludedByCounts().get(Authority.System).getItemCount(),
                    BytesToSize.format(mountResult.getExcludedByCounts().get(Authority.System).getTotalSize())));

            LOGGER.info(MessageFormat.format(
                    strRes.getString("analysis.summary.selected.files.0.1"),
                    mountResult.getSelected().getItemCount(),
                    BytesToSize.format(mountResult.getSelected().getTotalSize())));

            LOGGER.info(MessageFormat.format(
                    strRes.getString("errors.0"),
                    mountResult.getTotal().getErrorCount()));
        }

        LOGGER.info("");
        LOGGER.info(strRes.getString("summary"));
        LOGGER.info(MessageFormat.format(
                strRes.getString("analysis.summary.files.0.1"),
                summary.getTotalScannedItemCount(),
                BytesToSize.format(summary.getTotalScannedSize())));
        // The percentage base is scanned items minus items excluded by the System authority; the
        // guard skips the line when that base is not positive, which also keeps LongMath.divide
        // from dividing by zero. Example: 1000 scanned, 200 excluded, 399 selected gives 39900 /
        // 800 = 49.875, floored to 49.
        if (summary.getTotalScannedItemCount() - summary.getExcludedBySystemItemCount() > 0) {
            long percent =
                    LongMath.divide(
                            summary.getSelectedItemCount() * 100L,
                            summary.getTotalScannedItemCount() - summary.getExcludedBySystemItemCount(),
                            RoundingMode.FLOOR);

            LOGGER.info(MessageFormat.format(
                    strRes.getString("analysis.summary.protected.files.0.1.2"),
                    percent,
                    summary.getSelectedItemCount(),
                    summary.getTotalScannedItemCount() -
                            summary.getExcludedBySystemItemCount()));
        }

        // Same rule for bytes: for example, 5 GiB selected of a 10 GiB base logs 50, and a base of
        // zero or less skips the line.
        if (summary.getTotalScannedSize() - summary.getExcludedBySystemTotalSize() > 0) {
            long percent =
                    LongMath.divide(
                            summary.getSelectedTotalSize() * 100,
                            summary.getTotalScannedSize() - summary.getExcludedBySystemTotalSize(),
                            RoundingMode.FLOOR);

            LOGGER.info(MessageFormat.format(
                    strRes.getString("analysis.summary.protected.size.0.1.2"),
                    percent,
                    BytesToSize.format(summary.getSelectedTotalSize()),
                    BytesToSize.format(summary.getTotalScannedSize() - summary.getExcludedBySystemTotalSize())));
        }

        LOGGER.info(MessageFormat.format(
                strRes.getString("errors.0"),
                summary.getErrorCount()));

        LOGGER.info(getStatus(issueSummary, summary));

        return summary;
    }

    /**
     * Picks one of four status keys from two questions, whether there are errors (mount scan
     * errors plus error and fatal issues) and whether there are warnings, then wraps it in
     * analysis.status.0. Example: no scan errors, one fatal issue and no warnings gives
     * completed.with.errors.
     */
    public String getStatus(IssueSummary issueSummary,
                            AnalysisTaskSummary summary) {
        String status;
        if (summary.getErrorCount() +
                issueSummary.getErrorAndFatalCount() == 0) {

            if (issueSummary.getWarningCount() == 0) {
                status = strRes.getString("successful");
            } else {
                status = strRes.getString("completed.with.warnings");
            }
        } else {
            if (issueSummary.getWarningCount() == 0) {
                status = strRes.getString("completed.with.errors");
            } else {
                status = strRes.getString("completed.with.warnings.and.errors");
            }
        }

        return strRes.format("analysis.status.0", new Object[]{status});
    }
}
