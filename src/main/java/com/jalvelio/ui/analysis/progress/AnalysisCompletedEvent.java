/*
 * Immutable event carrying the task time value, posted when an analysis task ends.
 */
package com.jalvelio.ui.analysis.progress;

public class AnalysisCompletedEvent {
	private final long taskTime;

	AnalysisCompletedEvent(long taskTime) {
		this.taskTime = taskTime;
	}

	public long getTaskTime() {
		return taskTime;
	}
}
