/*
 * Collects one mount point's restore statistics in two parts, selection and execution, plus a
 * range list that is handed to the payload lookup. setLastPath feeds the progress view, and
 * toResult merges both parts into a RestoreResult.
 */
package com.jalvelio.restore;

import com.jalvelio.StatisticsAccumulator;
import com.jalvelio.common.RangeList;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.treepath.TreePath;

public class RestoreAccumulator implements StatisticsAccumulator<RestoreProgress, RestoreResult> {
    private final TreePath mountPoint;
    private final RestoreSelectionAccumulator selection;
    private final RestoreExecutionAccumulator execution;
    private final RangeList rangeList;
    /**
     * Null until setLastPath is first called, so progress reports a null last path before then.
     */
    private TreePath lastPath;

    public RestoreAccumulator(TreePath mountPoint, RestoreExecutionTracker executionTracker, StringResource strRes) {
        this.mountPoint = mountPoint;
        this.selection = new RestoreSelectionAccumulator();
        this.execution = new RestoreExecutionAccumulator(strRes, executionTracker);
        this.rangeList = new RangeList();
    }

    /**
     * Stores the path here for progress and also passes it to the execution accumulator.
     */
    public void setLastPath(TreePath lastPath) {
        this.lastPath = lastPath;
        execution.setLastPath(lastPath);
    }

    public RestoreSelectionAccumulator getSelection() {
        return selection;
    }

    public RestoreExecutionAccumulator getExecution() {
        return execution;
    }

    public RangeList getRangeList() {
        return rangeList;
    }

    @Override
    public RestoreResult toResult() {
        // Each call runs the erasure and malware logging again.
        execution.logErasures();
        execution.logMalware();

        // Counts and sizes come from the execution side, except the last two, which are selection
        // totals. Warnings and errors add both sides, so 2 selection warnings plus 3 execution
        // warnings give 5.
        return new RestoreResult(
                mountPoint,
                execution.getNodeCount(),
                execution.getItemCount(),
                execution.getLinkCount(),
                execution.getTotalSize(),
                execution.getTotalProcessedSize(),
                execution.getSkippedNodeCount(),
                execution.getSkippedItemCount(),
                execution.getSkippedLinkCount(),
                execution.getSkippedTotalSize(),
                selection.getWarningCount() + execution.getWarningCount(),
                selection.getErrorCount() + execution.getErrorCount(),
                selection.getTotalSize(),
                selection.getItemCount());
    }

    @Override
    public RestoreProgress toProgress() {
        return new RestoreProgress(mountPoint, lastPath, selection.toProgress(), execution.toProgress());
    }
}
