package com.jalvelio.ui.progress;

import com.jalvelio.dto.tasks.TaskErrorResult;
import com.jalvelio.dto.tasks.TaskStatusValue;
import com.jalvelio.dto.tasks.TaskSuccessResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Fans task events out to attached pages; at most one page controls a task at a time.
 */
public class GenericTaskProgressViewController<Progress extends TaskStatusValue, Success extends TaskSuccessResult, TaskData> 
implements TaskProgressView<Progress, Success>, 
           GenericTaskProgressView.ControllerAttacher<TaskData> {
    
    private final GenericTaskProgressController<Progress, Success, TaskData> taskProgressController;
    private final TaskPageControllerTranslationProvider translatorProvider;
    
    private List<GenericTaskProgressView> observingPages = new ArrayList<>(1); // one would be a common case, so begin with single capacity 
    private GenericTaskProgressView controllingPage = null;
    
    public GenericTaskProgressViewController(GenericTaskProgressController.Factory<Progress, Success, TaskData> taskProgressControllerFactory,
                                             TaskPageControllerTranslationProvider taskPageControllerTranslationProvider) {
        translatorProvider = taskPageControllerTranslationProvider;
        taskProgressController = taskProgressControllerFactory.create(this);
    }
    // -----------------------------------------------------------------------------------------------------------
    // Pages observing/controlling task progress
    private List<GenericTaskProgressView> observingPages() {
        // Page callbacks may detach or stop observing while being iterated, so loops run over a
        // copy.
        return new ArrayList<GenericTaskProgressView>(observingPages); // defensive copy
    }
    
    private Optional<GenericTaskProgressView> controllingPage() {
        return Optional.ofNullable(controllingPage);
    }
    
    
    // -------------------------------------------------------------------------------------------------------------    
    public void started(String taskId) {
        observingPages().forEach(genericTaskProgressView -> onTaskStarted(genericTaskProgressView, taskId));
        if (!controllingPage().isPresent()) {
            // In case there is no controlling page, the only type of pages alive and observing is 
            // pages that do not control the task (i.e. that attached before the task started) 
            // and unblocked as soon as the control completes.
            // In this case, ensure that these pages will see the task set in progress upon attaching, so that they won't allow
            // attempts to execute another task 
            taskInProgress = true; 
        }
    }
    
    private void onTaskStarted(GenericTaskProgressView genericTaskProgressView, String taskId) {
        // The controlling page already got onTaskControlInitiated from execute, so it is skipped
        // here.
        if (genericTaskProgressView != controllingPage().orElse(null)) {
            genericTaskProgressView.onTaskControlInitiated(); // the controlling page gets info on the task progress within its task progress view
        }
        genericTaskProgressView.onTaskStarted(taskId);
    }

    public void progress(String taskId, Progress progress) {
        handleProgress(taskId, progress);
    }

    public void completed(String taskId, Success success) {
        handleSuccess(success);
    }

    public void cancelled(String taskId) {
        handleCancelled(taskId, translatorProvider.getTaskCancelledMessage());
    }

    public void failed(String taskId, TaskErrorResult failure) {
        handleError(failure.getMessage());
    }

    public void responseFailed(String message) {
        handleError(message);
    }

    public void missing(String taskId) {
        handleError(translatorProvider.getTaskRemovedMessage());
    }
    
    private void handleProgress(String taskId, Progress progress) {
        observingPages().forEach(genericTaskProgressView -> genericTaskProgressView.onTaskProgress(taskId, progress));
    }

    /**
     * Success, error and cancellation go only to the controlling page, then end control for all
     * pages.
     */
    private void handleSuccess(Success success) {
        controllingPage().ifPresent(genericTaskProgressView -> genericTaskProgressView.onTaskSuccess(success));
        completeControl();
    }

    private void handleError(String errorMessage) {
        controllingPage().ifPresent(genericTaskProgressView -> genericTaskProgressView.onTaskError(errorMessage));
        completeControl();
    }

    private void handleCancelled(String taskId, String cancellationMessage) {
        controllingPage().ifPresent(genericTaskProgressView -> genericTaskProgressView.onTaskCancelled(taskId, cancellationMessage));
        completeControl();
    }
    
    /**
     * Pages are notified before the state is cleared, so a page asking for status during the
     * callback still sees control in progress.
     */
    private void completeControl() {
        observingPages().forEach(this::notifyPageTaskControlCompleted);
        controllingPage = null;
        taskInProgress = false;
        taskProgressController.done();
    }
    
    private void notifyPageTaskControlCompleted(GenericTaskProgressView genericTaskProgressView) {
        if (genericTaskProgressView.onTaskControlCompleted() == 
                GenericTaskProgressView.OnTaskControlCompletedResult.STOP_OBSERVING) {
            // Removes from the live list while completeControl iterates a copy.
            observingPages.remove(genericTaskProgressView);
        }
    }
    // -----------------------------------------------------------------------------------------------------------    

    private boolean taskInProgress = false; // imagine UI user starts executing task from A, then detaches,
    // and then attaches another one, B; in this case, B would be allowed to start executing a task; this may appear to be 
    // unexpected for users: they might think they cannot start executing something until A completes
    // - this flag stays true until the control of the started task completes
    
    private boolean taskControlInProgress() {
        // True while a page controls the task, or after the controlling page detached but the task
        // still runs.
        return controllingPage != null || taskInProgress;
    }
    
    @Override
    public GenericTaskProgressView.Controller<TaskData> attach(GenericTaskProgressView genericTaskProgressView) {
        // A page attaching mid-task is immediately told control is under way, so it won't offer to
        // start another.
        if (taskControlInProgress()) {
            genericTaskProgressView.onTaskControlInitiated();
        }
        observingPages.add(genericTaskProgressView);
        return new GenericTaskProgressView.Controller<TaskData>() {
            
            @Override
            public void execute(TaskData taskData) {
                // Only one task at a time across all attached pages, including after the starting
                // page detached.
                if (taskControlInProgress()) {
                    throw new IllegalStateException(translatorProvider.getIllegalControlWhileTaskInProgressMessage());
                }
                genericTaskProgressView.onTaskControlInitiated();
                controllingPage = genericTaskProgressView;
                taskInProgress = true;
                taskProgressController.execute(taskData);
            }

            // detach - the page is no longer supposed to paint anything, so don't notify
            // but stops getting notifications itself
            @Override
            public void detach() {
                // Detaching the controller page leaves taskInProgress set, so others stay blocked
                // until the task finishes.
                observingPages.remove(genericTaskProgressView);
                if (genericTaskProgressView == controllingPage) {
                    controllingPage = null;
                }
            }

            @Override
            public void cancel() {
                if (taskControlInProgress()) {
                    taskProgressController.cancelTask();
                }
            }
            
        };
    }
}
