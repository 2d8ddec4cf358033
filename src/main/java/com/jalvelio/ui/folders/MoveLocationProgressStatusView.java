/*
 * Contract for the move-progress display. A task start, progress updates and one of three outcomes
 * drive the component returned by getUI.
 */
package com.jalvelio.ui.folders;

import com.jalvelio.dto.tasks.TaskProgress;

import javax.swing.JComponent;

interface MoveLocationProgressStatusView
{
    JComponent getUI();

    void handleTaskStarted();

    void handleTaskError();

    void handleTaskSuccessWithDeletionFailures();

    void handleTaskSuccess(boolean moveData);

    void setProgress(TaskProgress taskProgress);
}
