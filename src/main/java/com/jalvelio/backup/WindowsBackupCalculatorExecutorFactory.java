/*
 * Windows-only factory that builds a plain BackupCalculatorExecutor from a scan calculator and a
 * progress tracker.
 */
package com.jalvelio.backup;

import com.jalvelio.ProgressTracker;
import com.jalvelio.backup.calculator.BackupCalculatorExecutor;
import com.jalvelio.backup.calculator.BackupCalculatorExecutorFactory;
import com.jalvelio.backup.statistics.BackupResult;
import com.jalvelio.config.WindowsCondition;
import com.jalvelio.scan.calculator.ScanCalculator;

import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Service;

@Service
@Conditional(WindowsCondition.class)
public class WindowsBackupCalculatorExecutorFactory implements BackupCalculatorExecutorFactory {

  /**
   * Each call returns a new executor wrapping exactly the arguments given; nothing is cached.
   */
  @Override
  public BackupCalculatorExecutor create(ScanCalculator<BackupResult> scanCalculator, ProgressTracker<BackupProgress> progressTracker) {
    return new BackupCalculatorExecutor(scanCalculator, progressTracker);
  }
}
