/*
 * Adapts a scan calculator and a progress tracker to the CalculatorExecutor contract by delegation
 * alone. Progress queries go to the tracker, and calculate runs the scan calculator, returning its
 * results grouped by task progress stage. The two collaborators are independent, and nothing here
 * ties the tracker's progress to the calculation.
 */
package com.jalvelio.backup.calculator;

import com.jalvelio.ProgressTracker;
import com.jalvelio.ProgressWithStatus;
import com.jalvelio.backup.BackupProgress;
import com.jalvelio.backup.statistics.BackupResult;
import com.jalvelio.common.CalculationExecutionException;
import com.jalvelio.dto.tasks.TaskProgressStage;
import com.jalvelio.scan.calculator.CalculatorExecutor;
import com.jalvelio.scan.calculator.ScanCalculator;

import java.util.List;
import java.util.Map;

public class BackupCalculatorExecutor implements CalculatorExecutor<BackupProgress, BackupResult> {

  private final ScanCalculator<BackupResult> scanCalculator;
  private final ProgressTracker<BackupProgress> progressTracker;

  public BackupCalculatorExecutor(
      ScanCalculator<BackupResult> scanCalculator,
      ProgressTracker<BackupProgress> progressTracker) {
    this.progressTracker = progressTracker;
    this.scanCalculator = scanCalculator;
  }

  @Override
  public Iterable<ProgressWithStatus<BackupProgress>> getProgress() {
    return progressTracker.getProgress();
  }

  @Override
  public Map<TaskProgressStage, List<BackupResult>> calculate()
      throws CalculationExecutionException, InterruptedException {
    // Exceptions from the calculator, including interruption, reach the caller unchanged.
    return scanCalculator.calculate();
  }
}
