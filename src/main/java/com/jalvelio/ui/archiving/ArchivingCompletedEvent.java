/*
 * Immutable event carrying the task time recorded by the archiving progress controller; only this
 * package creates it.
 */
package com.jalvelio.ui.archiving;

public class ArchivingCompletedEvent {
    private final long taskTime;

    ArchivingCompletedEvent(long taskTime) {
        this.taskTime = taskTime;
    }

    public long getTaskTime() {
        return taskTime;
    }
}
