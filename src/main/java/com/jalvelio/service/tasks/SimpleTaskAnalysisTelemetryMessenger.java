/*
 * Optional listener for task outcomes. Every method defaults to doing nothing, so implementers
 * override only the events they need. The nested NoOp class ignores all three events.
 */
package com.jalvelio.service.tasks;

import com.jalvelio.common.message.TaskCancellation;
import com.jalvelio.common.message.TaskCompletion;
import com.jalvelio.common.message.TaskFailure;

public interface SimpleTaskAnalysisTelemetryMessenger {
    
    default void completed(TaskCompletion completion) {}

    default void cancelled(TaskCancellation cancellation) {}

    default void failed(TaskFailure failure) {}
    
    class NoOpTaskAnalysisTelemetryMessenger implements SimpleTaskAnalysisTelemetryMessenger {}    
}
