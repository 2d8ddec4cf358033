/*
 * Holds a task identifier, fixed at construction, that is carried as an event payload.
 */
package com.jalvelio.ui.download;

public class CheckAndDownloadEvent {

	private final String taskId;

	public CheckAndDownloadEvent(String taskId) {
		this.taskId = taskId;
	}

	public String getTaskId() {
		return taskId;
	}
}
