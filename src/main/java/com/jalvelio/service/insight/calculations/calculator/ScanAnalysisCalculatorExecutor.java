/*
 * Wraps ScanAnalysisCalculator in a ScanCalculatorImpl named "ScanAnalysis" and forwards the
 * CalculatorExecutor calls to it. The whole scan calculator is built once in the constructor.
 * After that, calculate runs it and getProgress reads the tracker shared with it.
 */
package com.jalvelio.service.insight.calculations.calculator;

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
import com.jalvelio.service.insight.calculations.ScanAnalysisMountResult;
import com.jalvelio.vss.scan.VssComponentCheck;

import java.util.List;
import java.util.Map;

/**
 * Runs a scan analysis through the generic scan calculator and exposes its per-mount progress and
 * its results by stage.
 */
public class ScanAnalysisCalculatorExecutor implements CalculatorExecutor<ScanAnalysisMountResult, ScanAnalysisMountResult> {

    private final ScanCalculator<ScanAnalysisMountResult> scanCalculator;
    /**
     * The same tracker is passed to the scan calculator, so getProgress reflects the mounts being
     * scanned while calculate runs.
     */
    private final ProgressTracker<ScanAnalysisMountResult> tracker = new ProgressTracker<>();

    /**
     * The storage system, calculator functions, token, string resource, executor and completion
     * service factories, stage info and status text are handed on to the scan calculator; none are
     * kept in this class.
     */
    public ScanAnalysisCalculatorExecutor(final StorageSystem storageSystem,
                                          final CalculatorFunctions calculatorFunctions,
                                          final ScanAnalysisCalculator scanAnalysisCalculator,
                                          final CancellationToken cancellationToken,
                                          final StringResource strRes,
                                          final TaskProgressStageInfo taskProgressStageInfo,
                                          final StatusText statusText,
                                          final ScanExecutorServiceFactory executorServiceFactory,
                                          final ScanCompletionServiceFactory<ScanAnalysisMountResult, ScanAnalysisMountResult> completionServiceFactory) {
        // The component check function ignores the VSS client it receives and returns
        // VssComponentCheck.empty(), so no VSS component check reaches the scan calculator from
        // here.
        this.scanCalculator = new ScanCalculatorImpl<>(
            "ScanAnalysis",
            storageSystem,
            cancellationToken,
            strRes,
            executorServiceFactory,
            completionServiceFactory,
            scanAnalysisCalculator,
            calculatorFunctions,
            vssClient -> VssComponentCheck.empty(),
            tracker,
            taskProgressStageInfo,
            statusText
        );
    }

    @Override
    public Iterable<ProgressWithStatus<ScanAnalysisMountResult>> getProgress() {
        return tracker.getProgress();
    }

    @Override
    public Map<TaskProgressStage, List<ScanAnalysisMountResult>> calculate() throws CalculationExecutionException, InterruptedException {
        // Each call delegates to the single scan calculator built in the constructor and returns
        // its results grouped by task progress stage.
        return scanCalculator.calculate();
    }
}
