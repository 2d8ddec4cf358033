/*
 * Spring service, registered only when NotWindowsCondition matches. It builds a plain
 * BackupCalculatorExecutor from the given calculator and tracker, with no platform-specific
 * wrapping.
 */
package com.jalvelio.backup.calculator;

import com.jalvelio.ProgressTracker;
import com.jalvelio.backup.BackupProgress;
import com.jalvelio.backup.statistics.BackupResult;
import com.jalvelio.config.NotWindowsCondition;
import com.jalvelio.scan.calculator.ScanCalculator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Service;

@Service
@Conditional(value=NotWindowsCondition.class)
public class UnixBackupCalculatorExecutorFactory implements BackupCalculatorExecutorFactory {

  /**
   * The factory holds no state and takes no dependencies, and each create call returns a new
   * executor.
   */
  @Autowired
  public UnixBackupCalculatorExecutorFactory() {
  }

  @Override
  public BackupCalculatorExecutor create(
      ScanCalculator<BackupResult> scanCalculator,
      ProgressTracker<BackupProgress> progressTracker) {
    return new BackupCalculatorExecutor(scanCalculator, progressTracker);
  }
}
