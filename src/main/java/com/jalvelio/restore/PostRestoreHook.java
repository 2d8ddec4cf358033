/*
 * Hook whose run may fail with CalculationExecutionException. EMPTY does nothing, and the
 * factory's EMPTY ignores its status text and tracker and returns that no-op.
 */
package com.jalvelio.restore;

import com.jalvelio.common.CalculationExecutionException;
import com.jalvelio.common.StatusText;

public interface PostRestoreHook {

    PostRestoreHook EMPTY = () -> {
    };

    void run() throws CalculationExecutionException;

    interface Factory {
        Factory EMPTY = (statusText, restoreAtRebootItemTracker) -> PostRestoreHook.EMPTY;

        PostRestoreHook create(StatusText statusText, RestoreAtRebootItemTracker.PerRestore restoreAtRebootItemTracker);
    }
}
