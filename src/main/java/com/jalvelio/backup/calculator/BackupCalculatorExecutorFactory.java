/*
 * Builds a BackupCalculatorExecutor from a scan calculator and progress tracker, so that Spring
 * can supply a platform-specific implementation.
 */
package com.jalvelio.backup.calculator;

import com.jalvelio.ProgressTracker;
import com.jalvelio.backup.BackupProgress;
import com.jalvelio.backup.statistics.BackupResult;
import com.jalvelio.scan.calculator.ScanCalculator;

public interface BackupCalculatorExecutorFactory {

  BackupCalculatorExecutor create(ScanCalculator<BackupResult> scanCalculator, ProgressTracker<BackupProgress> progressTracker);
}
