/*
 * Runs a calculation and reports on it: getProgress yields progress entries with status, and
 * calculate returns results grouped by task progress stage.
 */
package com.jalvelio.scan.calculator;

import com.jalvelio.ProgressWithStatus;
import com.jalvelio.common.CalculationExecutionException;
import com.jalvelio.dto.tasks.TaskProgressStage;

import java.util.List;
import java.util.Map;

public interface CalculatorExecutor<P, R> {
    Iterable<ProgressWithStatus<P>> getProgress();
    Map<TaskProgressStage, List<R>> calculate() throws CalculationExecutionException, InterruptedException;
}
