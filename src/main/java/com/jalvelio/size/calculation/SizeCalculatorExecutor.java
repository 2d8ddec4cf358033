/*
 * Runs a size scan by wrapping the generic ScanCalculatorImpl, labelled "Size", around a
 * SizeCalculator that supplies the size-specific steps. The one ProgressTracker is handed to the
 * scan calculator and also read by getProgress, so callers read progress from the tracker the
 * running calculation was given. calculate forwards to the scan calculator and returns its results
 * grouped by task progress stage. VSS component checking is switched off by a function that
 * returns an empty check for any client.
 */
package com.jalvelio.size.calculation;

import com.jalvelio.ProgressTracker;
import com.jalvelio.ProgressWithStatus;
import com.jalvelio.common.CalculationExecutionException;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StatusText;
import com.jalvelio.common.StringResource;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.dto.tasks.TaskProgressStage;
import com.jalvelio.dto.tasks.TaskProgressStageInfo;
import com.jalvelio.scan.ScanCompletionServiceFactory;
import com.jalvelio.scan.ScanExecutorServiceFactory;
import com.jalvelio.scan.calculator.CalculatorExecutor;
import com.jalvelio.scan.calculator.CalculatorFunctions;
import com.jalvelio.scan.calculator.ScanCalculator;
import com.jalvelio.scan.calculator.ScanCalculatorImpl;
import com.jalvelio.size.SizeProgress;
import com.jalvelio.size.SizeResult;
import com.jalvelio.vss.scan.VssComponentCheck;

import java.util.List;
import java.util.Map;

public class SizeCalculatorExecutor implements CalculatorExecutor<SizeProgress, SizeResult> {

    private final ScanCalculator<SizeResult> scanCalculator;
    /**
     * Created per executor and never replaced, so the tracker passed to the scan calculator is the
     * one getProgress reads.
     */
    private final ProgressTracker<SizeProgress> tracker = new ProgressTracker<>();

    public SizeCalculatorExecutor(final StorageSystem storageSystem,
                                  final CalculatorFunctions calculatorFunctions,
                                  final SizeCalculator sizeCalculator,
                                  final CancellationToken cancellationToken,
                                  final StringResource strRes,
                                  final TaskProgressStageInfo taskProgressStageInfo,
                                  final StatusText statusText,
                                  final ScanExecutorServiceFactory executorServiceFactory,
                                  final ScanCompletionServiceFactory<SizeProgress, SizeResult> completionServiceFactory) {
        // Built once in the constructor, so each executor wraps exactly one scan calculator and
        // one SizeCalculator.
        this.scanCalculator = new ScanCalculatorImpl<>(
            "Size",
            storageSystem,
            cancellationToken,
            strRes,
            executorServiceFactory,
            completionServiceFactory,
            sizeCalculator,
            calculatorFunctions,
            vssClient -> VssComponentCheck.empty(),
            tracker,
            taskProgressStageInfo,
            statusText
        );
    }

    @Override
    public Iterable<ProgressWithStatus<SizeProgress>> getProgress() {
        // Reads the shared tracker, so it reflects whatever progress the scan calculator has
        // recorded so far.
        return tracker.getProgress();
    }

    @Override
    public Map<TaskProgressStage, List<SizeResult>> calculate() throws CalculationExecutionException, InterruptedException {
        // Results come back keyed by progress stage; checked and interrupt exceptions pass
        // straight through.
        return scanCalculator.calculate();
    }
}
