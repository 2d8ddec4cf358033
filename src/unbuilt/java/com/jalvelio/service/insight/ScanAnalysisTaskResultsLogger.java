/*
 * Logs the results of an analysis run. It writes an error notice if any mount had scan errors,
 * then lines for each mount, then the run totals, the protection percentages and a status line.
 * All text comes from StringResource keys. logResults returns the AnalysisTaskSummary it built,
 * and getStatus can also be called on its own.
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
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScanAnalysisTaskResultsLogger {

    private static final Logger LOGGER = LoggerFactory.getLogger(ScanAnalysisTaskResultsLogger.class);
    private final StringResource strRes;

    public ScanAnalysisTaskResultsLogger(StringResource strRes) {
        this.strRes = strRes;
    }

    public AnalysisTaskSummary logResults(List<ScanAnalysisMountResult> result, IssueSummary issueSummary) {
        // The AnalysisTaskSummary constructor rejects results that are not sorted by mount point,
        // so the caller must sort them first.
        AnalysisTaskSummary summary = new AnalysisTaskSummary(result);

        if (summary.anyErrors()) LOGGER.error(strRes.getString("analysis.summary.errors.encountered"));

        LOGGER.info(""); // separation line
        LOGGER.info(strRes.getString("results"));
        for (ScanAnalysisMountResult mountResult : summary.getMounts()) {
            // Paths are shown with the platform's file separator.
            LOGGER.info(strRes.format("mount", mountResult.getMountPoint().getDisplayPath(File.separator)));
            LOGGER.info(strRes.format("analysis.summary.total.files.0.1", mountResult.getTotal().getItemCount(),
                    BytesToSize.format(mountResult.getTotal().getTotalSize())));
            LOGGER.info(strRes.format("analysis.summary.excluded.by.system.files.0.1",
                    mountResult.getExcludedByCounts().get(Authority.System).getItemCount(),
                    BytesToSize.format(mountResult.getExcludedByCounts().get(Authority.System).getTotalSize())));
            LOGGER.info(strRes.format("analysis.summary.selected.files.0.1", mountResult.getSelected().getItemCount(),
                    BytesToSize.format(mountResult.getSelected().getTotalSize())));
            LOGGER.info(strRes.format("errors.0", mountResult.getTotal().getErrorCount()));
        }

        LOGGER.info(""); // separation line
        LOGGER.info(strRes.getString("summary"));
        LOGGER.info(strRes.format("analysis.summary.files.0.1", summary.getTotalScannedItemCount(),
                BytesToSize.format(summary.getTotalScannedSize())));
        // percentage of selected items among the items not excluded by the system
        if (summary.getTotalScannedItemCount() - summary.getExcludedBySystemItemCount() > 0) {
            // Floor division: 250 selected items out of 1000 scanned, with 200 excluded by the
            // system, give 250 * 100 / 800 = 31.25, logged as 31 percent. The guard above skips
            // the line when nothing is left after exclusion, which avoids dividing by zero.
            long percent = LongMath.divide(summary.getSelectedItemCount() * 100,
                    summary.getTotalScannedItemCount() - summary.getExcludedBySystemItemCount(), RoundingMode.FLOOR);
            LOGGER.info(strRes.format("analysis.summary.protected.files.0.1.2", percent, summary.getSelectedItemCount(),
                    summary.getTotalScannedItemCount() - summary.getExcludedBySystemItemCount()));
        }
        // percentage of selected size among the size not excluded by the system
        if (summary.getTotalScannedSize() - summary.getExcludedBySystemTotalSize() > 0) {
            // Same calculation by size; sizes are shown through BytesToSize, while the percentage
            // uses raw byte counts.
            long percent =  LongMath.divide(summary.getSelectedTotalSize() * 100,
                    summary.getTotalScannedSize() - summary.getExcludedBySystemTotalSize(), RoundingMode.FLOOR);
            LOGGER.info(strRes.format("analysis.summary.protected.size.0.1.2", percent,
                    BytesToSize.format(summary.getSelectedTotalSize()),
                    BytesToSize.format(summary.getTotalScannedSize() - summary.getExcludedBySystemTotalSize())));
        }
        LOGGER.info(strRes.format("errors.0", summary.getErrorCount()));
        LOGGER.info(getStatus(issueSummary, summary));
        return summary;
    }

    public String getStatus(IssueSummary issueSummary, AnalysisTaskSummary summary) {
        final String status;
        // Scan errors from the summary and error or fatal issues count together, so any of either
        // gives an error status, while warnings come only from the issue summary. For example, 0
        // scan errors, 0 error issues and 3 warnings give completed with warnings, and 2 scan
        // errors with 3 warnings give completed with warnings and errors.
        if (summary.getErrorCount() + issueSummary.getErrorAndFatalCount() == 0) {
            if (issueSummary.getWarningCount() == 0) {
                status = strRes.getString("successful");
            } else
                status = strRes.getString("completed.with.warnings");
        } else {
            if (issueSummary.getWarningCount() == 0) {
                status = strRes.getString("completed.with.errors");
            } else
                status = strRes.getString("completed.with.warnings.and.errors");
        }
        return strRes.format("analysis.status.0", status);
    }
}
