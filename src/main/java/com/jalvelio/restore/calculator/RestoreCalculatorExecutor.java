/*
 * Wraps a RestoreCalculator in a generic scan calculator labelled "Restore" and exposes that
 * calculator's progress and results. A single progress tracker, created with the executor, is
 * handed to the scan calculator and read back by getProgress. The component check supplied for any
 * client is VssComponentCheck.empty().
 */
package com.jalvelio.restore.calculator;

import com.jalvelio.ProgressTracker;
import com.jalvelio.ProgressWithStatus;
import com.jalvelio.common.CalculationExecutionException;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StatusText;
import com.jalvelio.common.StringResource;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.dto.tasks.TaskProgressStage;
import com.jalvelio.dto.tasks.TaskProgressStageInfo;
import com.jalvelio.restore.RestoreProgress;
import com.jalvelio.restore.RestoreResult;
import com.jalvelio.scan.ScanCompletionServiceFactory;
import com.jalvelio.scan.ScanExecutorServiceFactory;
import com.jalvelio.scan.calculator.CalculatorExecutor;
import com.jalvelio.scan.calculator.CalculatorFunctions;
import com.jalvelio.scan.calculator.ScanCalculator;
import com.jalvelio.scan.calculator.ScanCalculatorImpl;
import com.jalvelio.vss.scan.VssComponentCheck;

import java.util.List;
import java.util.Map;

public class RestoreCalculatorExecutor implements CalculatorExecutor<RestoreProgress, RestoreResult> {
    private final ScanCalculator<RestoreResult> scanCalculator;
    private final ProgressTracker<RestoreProgress> tracker = new ProgressTracker<>();

    public RestoreCalculatorExecutor(RestoreCalculator restoreCalculator, StorageSystem storageSystem, CancellationToken cancellationToken, StringResource strRes, CalculatorFunctions calculatorFunctions, TaskProgressStageInfo taskProgressStageInfo, StatusText statusText, ScanExecutorServiceFactory executorServiceFactory, ScanCompletionServiceFactory<RestoreProgress, RestoreResult> completionServiceFactory) {
        // The restore calculator supplies every restore-specific step, and the shared tracker
        // links this object's getProgress to the running scan.
        scanCalculator = new ScanCalculatorImpl<>("Restore", storageSystem, cancellationToken, strRes, executorServiceFactory, completionServiceFactory, restoreCalculator, calculatorFunctions, client -> VssComponentCheck.empty(), tracker, taskProgressStageInfo, statusText);
    }

    @Override
    public Iterable<ProgressWithStatus<RestoreProgress>> getProgress() {
        return this.tracker.getProgress();
    }

    @Override
    public Map<TaskProgressStage, List<RestoreResult>> calculate() throws CalculationExecutionException, InterruptedException {
        // Results come back grouped by task progress stage, exactly as the scan calculator
        // produces them.
        return this.scanCalculator.calculate();
    }
}
