/*
 * Assembles a restore run from its dependencies and returns the executor that callers drive
 * through calculate and getProgress. One CalculatorFunctions instance, built from the storage
 * system and issue handler, is shared by the restore calculator and the executor's scan
 * calculator.
 */
package com.jalvelio.restore.calculator;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.backup.BackupMountPayloadInputProvider;
import com.jalvelio.check.VolumeCheck;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StatusText;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.dto.tasks.TaskProgressStageInfo;
import com.jalvelio.restore.PostRestoreHook;
import com.jalvelio.restore.RestoreProgress;
import com.jalvelio.restore.RestoreResult;
import com.jalvelio.restore.RestoreScanConfiguration;
import com.jalvelio.scan.ScanCompletionServiceFactory;
import com.jalvelio.scan.ScanExecutorServiceFactory;
import com.jalvelio.scan.calculator.CalculatorFunctions;
import com.jalvelio.scan.calculator.CalculatorFunctionsFactory;
import com.jalvelio.security.SecurityServiceProvider;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.stage.manager.factories.BooleanIndexEntryVisitorSupplierFactory;

import java.util.function.Function;

public class RestoreCalculatorFactory {
    public RestoreCalculatorExecutor create(SecurityServiceProvider securityServiceProvider, BackupInfo backupInfo, IssueHandler issueHandler, StorageSystem storageSystem, RestoreScanConfiguration configuration, Function<SelectionModel, VolumeCheck> volumeChecksFunction, boolean scanTarget, boolean overwrite, boolean restoreExtra, boolean restoreEmpty, boolean compareHash, BackupMountPayloadInputProvider backupMountPayloadInputProvider, CancellationToken cancellationToken, StringResource strRes, ScanExecutorServiceFactory executorServiceFactory, ScanCompletionServiceFactory<RestoreProgress, RestoreResult> completionServiceFactory, TaskProgressStageInfo taskProgressStageInfo, StatusText statusText, BooleanIndexEntryVisitorSupplierFactory booleanIndexEntryVisitorSupplierFactory, PostRestoreHook postRestoreHook, CalculatorFunctionsFactory calculatorFunctionsFactory) {
        // The instance is built once here so that both objects below share the same helpers for
        // the same storage system and issue handler.
        CalculatorFunctions calculatorFunctions = calculatorFunctionsFactory.create(storageSystem, issueHandler);
        // All restore flags and providers go to the calculator, which later forwards them to the
        // stage manager.
        RestoreCalculator restoreCalculator = new RestoreCalculator(securityServiceProvider, backupInfo, issueHandler, storageSystem, configuration, volumeChecksFunction, scanTarget, overwrite, restoreExtra, restoreEmpty, compareHash, backupMountPayloadInputProvider, cancellationToken, strRes, booleanIndexEntryVisitorSupplierFactory, postRestoreHook, calculatorFunctions);
        // The executor gets the same storage system, cancellation token and string resource as the
        // calculator, plus the executor and completion service factories that the scan calculator
        // uses.
        return new RestoreCalculatorExecutor(restoreCalculator, storageSystem, cancellationToken, strRes, calculatorFunctions, taskProgressStageInfo, statusText, executorServiceFactory, completionServiceFactory);
    }
}
