/*
 * Wires a size scan executor from its parts in a fixed order: it first builds one
 * CalculatorFunctions from the storage system and issue handler, then a SizeCalculator, then the
 * SizeCalculatorExecutor. The same CalculatorFunctions, storage system, cancellation token and
 * string resources reach both the calculator and the executor, so the two work against the same
 * disk view and cancellation. Each call builds new objects and keeps no state of its own.
 */
package com.jalvelio.size.calculation;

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
import com.jalvelio.size.SizeProgress;
import com.jalvelio.size.SizeResult;
import com.jalvelio.size.SizeScanConfiguration;

import java.util.function.Function;

public class SizeCalculatorFactory {
    public SizeCalculatorExecutor create(final IssueHandler issueHandler,
                                         final StorageSystem storageSystem,
                                         final SizeScanConfiguration configuration,
                                         final Function<SelectionModel, VolumeCheck> volumeChecksFunction,
                                         final int largestItemCount,
                                         final CancellationToken cancellationToken,
                                         final StringResource strRes,
                                         final ScanExecutorServiceFactory executorServiceFactory,
                                         final ScanCompletionServiceFactory<SizeProgress, SizeResult> completionServiceFactory,
                                         final TaskProgressStageInfo taskProgressStageInfo,
                                         final StatusText statusText,
                                         final CalculatorFunctionsFactory calculatorFunctionsFactory) {
        // Created once and handed to both the calculator and the executor below, so both use the
        // same functions instance.
        final CalculatorFunctions calculatorFunctions = calculatorFunctionsFactory.create(storageSystem, issueHandler);
        // The volume check function, configuration and issue handler go only to the calculator;
        // the executor never sees them directly.
        final SizeCalculator sizeCalculator = new SizeCalculator(largestItemCount,
            cancellationToken,
            strRes,
            configuration,
            issueHandler,
            calculatorFunctions,
            storageSystem,
            volumeChecksFunction
        );
        // The executor receives the calculator it is to drive, along with the shared token, so
        // cancelling it also stops the calculator's VSS calls.
        return new SizeCalculatorExecutor(storageSystem,
            calculatorFunctions,
            sizeCalculator,
            cancellationToken,
            strRes,
            taskProgressStageInfo,
            statusText,
            executorServiceFactory,
            completionServiceFactory
        );
    }
}
