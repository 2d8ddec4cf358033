/*
 * Builds the selection spec for a scan of the given volumes using a VssClient, an issue handler
 * and a cancellation token. It can fail with CalculationExecutionException or be interrupted.
 */
package com.jalvelio.scan;

import com.jalvelio.common.CalculationExecutionException;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.selection.SelectionSpec;
import com.jalvelio.vss.VssClient;

public interface ScanConfiguration {
    SelectionSpec getSelectionSpec(VssClient vssClient,
                                   Iterable<Volume> volumes,
                                   IssueHandler issueHandler,
                                   CancellationToken cancellationToken) throws CalculationExecutionException, InterruptedException;
}
