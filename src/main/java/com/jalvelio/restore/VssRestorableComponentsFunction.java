package com.jalvelio.restore;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.CalculationExecutionException;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.vss.scan.VssWriterComponentInfo;

import java.util.List;

/**
 * Used to find which selected root components can be restored from a given backup.
 */
public interface VssRestorableComponentsFunction {
    /**
     * Returns the information of all VSS components that can be restored from a specified backup.
     *
     * @param backupInfo The backup to read from.
     * @param issueHandler The issue handler.
     * @return All the VSS components that can be restored.
     */
    List<VssWriterComponentInfo> getRestorableComponents(BackupInfo backupInfo, IssueHandler issueHandler) throws CalculationExecutionException, InterruptedException;
}
