/*
 * Runs a scan calculation and returns its results grouped by task progress stage.
 */
package com.jalvelio.scan.calculator;

import com.jalvelio.common.CalculationExecutionException;
import com.jalvelio.dto.tasks.TaskProgressStage;

import java.util.List;
import java.util.Map;

public interface ScanCalculator<RESULT> {
    Map<TaskProgressStage, List<RESULT>> calculate() throws CalculationExecutionException, InterruptedException;
}
