package com.jalvelio.ui.progress;

import com.jalvelio.dto.tasks.TaskStatusValue;
import com.jalvelio.dto.tasks.TaskSuccessResult;

/**
 * Callback surface of a page that can start a task or only watch one started elsewhere.
 */
public interface GenericTaskProgressView {
    
    interface Attacher {
        Detachable attach(GenericTaskProgressView genericTaskProgressView);
    }
    
    interface Detachable {
        void detach();
    }
    
    interface ControllerAttacher<DataT> extends Attacher {
        @Override
        Controller<DataT> attach(GenericTaskProgressView genericTaskProgressView);
    }
    
    interface Controller<DataT> extends Detachable {
        void execute(DataT data);
        void cancel();
    }
    
    // signals a page that task control has been initiated and it has to update its state
    void onTaskControlInitiated();
    
    /**
     * Lets a page decide, once control ends, whether it keeps receiving notifications.
     */
    enum OnTaskControlCompletedResult {
        CONTINUE_OBSERVING, STOP_OBSERVING
    }
    /**
     * Called on every observing page when control completes; returning STOP_OBSERVING removes the
     * page.
     */
    OnTaskControlCompletedResult onTaskControlCompleted();
    
    /**
     * Only the controlling page gets errors, so this has no default.
     */
    void onTaskError(String errorMessage);
    default void onTaskCancelled(String taskId, String cancellationMessage) { }
    default void onTaskSuccess(TaskSuccessResult successResult) { }
    default void onTaskProgress(String taskId, TaskStatusValue taskStatusValue) { }
    default void onTaskStarted(String taskId) { /* could lock a section of the UI, etc. */ }
}
