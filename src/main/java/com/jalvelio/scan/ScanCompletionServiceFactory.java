/*
 * Wraps an executor in a completion service that returns finished volume results in completion
 * order, which CalculationService's take loop relies on.
 */
package com.jalvelio.scan;

import com.jalvelio.VolumeMountsResult;

import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;

public class ScanCompletionServiceFactory<P, R> {
    public CompletionService<VolumeMountsResult<P, R>> create(ExecutorService executorService) {
        return new ExecutorCompletionService<>(executorService);
    }
}
