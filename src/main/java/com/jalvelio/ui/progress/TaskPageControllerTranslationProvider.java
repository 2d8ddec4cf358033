/*
 * Declares three getters returning message strings for a task page controller.
 */
package com.jalvelio.ui.progress;

public interface TaskPageControllerTranslationProvider {

    String getTaskCancelledMessage();

    String getTaskRemovedMessage();

    String getIllegalControlWhileTaskInProgressMessage();

}
