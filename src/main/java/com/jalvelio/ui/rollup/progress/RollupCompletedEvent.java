/*
 * Immutable event posted when a rollup ends, carrying its recorded task time.
 */
package com.jalvelio.ui.rollup.progress;

public class RollupCompletedEvent
{
    private final long taskTime;

    RollupCompletedEvent(final long taskTime)
    {
        this.taskTime = taskTime;
    }

    public long getTaskTime()
    {
        return taskTime;
    }
}
