/*
 * Builds a ready ScanAnalysisCalculatorExecutor from its dependencies in one call.
 * CalculatorFunctions is created first from the storage system and issue handler and then passed
 * to both constructors.
 */
package com.jalvelio.service.insight.calculations.calculator;

import com.jalvelio.check.VolumeCheck;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StatusText;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.dto.tasks.TaskProgressStageInfo;
import com.jalvelio.scan.ScanCompletionServiceFactory;
import com.jalvelio.scan.ScanExecutorServiceFactory;
import com.jalvelio.scan.calculator.CalculatorFunctions;
import com.jalvelio.scan.calculator.CalculatorFunctionsFactory;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.service.insight.calculations.ScanAnalysisMountResult;
import com.jalvelio.service.insight.calculations.ScanAnalysisScanConfiguration;

import java.util.function.Function;

/**
 * Wires a ScanAnalysisCalculator and its executor so that both share a single CalculatorFunctions
 * instance, cancellation token and string resource.
 */
public class ScanAnalysisCalculatorFactory {
    /**
     * Each call creates a new CalculatorFunctions, calculator and executor; the factory stores
     * nothing between calls, so executors from separate calls share only the arguments passed in.
     */
    public ScanAnalysisCalculatorExecutor create(final IssueHandler issueHandler,
                                                 final StorageSystem storageSystem,
                                                 final ScanAnalysisScanConfiguration configuration,
                                                 final Function<SelectionModel, VolumeCheck> volumeChecksFunction,
                                                 final CancellationToken cancellationToken,
                                                 final StringResource strRes,
                                                 final ScanExecutorServiceFactory executorServiceFactory,
                                                 final ScanCompletionServiceFactory<ScanAnalysisMountResult, ScanAnalysisMountResult> completionServiceFactory,
                                                 final TaskProgressStageInfo taskProgressStageInfo,
                                                 final StatusText statusText,
                                                 final CalculatorFunctionsFactory calculatorFunctionsFactory) {
        // Created before the calculator because the calculator and the executor constructors both
        // take this instance.
        final CalculatorFunctions calculatorFunctions = calculatorFunctionsFactory.create(storageSystem, issueHandler);
        final ScanAnalysisCalculator scanAnalysisCalculator = new ScanAnalysisCalculator(cancellationToken,
            strRes,
            configuration,
            issueHandler,
            calculatorFunctions,
            storageSystem,
            volumeChecksFunction
        );
        // The executor receives the calculator it drives, along with the same storage system,
        // cancellation token and string resource the calculator was built with.
        return new ScanAnalysisCalculatorExecutor(storageSystem,
            calculatorFunctions,
            scanAnalysisCalculator,
            cancellationToken,
            strRes,
            taskProgressStageInfo,
            statusText,
            executorServiceFactory,
            completionServiceFactory
        );
    }
}
