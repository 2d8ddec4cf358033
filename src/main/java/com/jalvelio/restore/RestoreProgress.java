/*
 * Immutable snapshot of a restore run's progress: the mount point and path being worked on, with
 * selection and execution progress kept as separate parts.
 */
package com.jalvelio.restore;

import com.jalvelio.common.treepath.TreePath;

public class RestoreProgress {

	/**
	 * EMPTY has null paths, so readers must allow a null mount point and current path before any
	 * work is reported.
	 */
	public static final RestoreProgress EMPTY = new RestoreProgress(null, null,
			RestoreSelectionProgress.EMPTY, RestoreExecutionProgress.EMPTY);

	private final TreePath mountPoint;
	private final TreePath currentPath;
	private final RestoreSelectionProgress selection;
	private final RestoreExecutionProgress execution;

	public RestoreProgress(TreePath mountPoint, TreePath currentPath, RestoreSelectionProgress selection,
			RestoreExecutionProgress execution) {
		this.mountPoint = mountPoint;
		this.currentPath = currentPath;
		this.selection = selection;
		this.execution = execution;
	}

	public TreePath getMountPoint() {
		return mountPoint;
	}

	public TreePath getCurrentPath() {
		return currentPath;
	}

	public RestoreSelectionProgress getSelection() {
		return selection;
	}

	public RestoreExecutionProgress getExecution() {
		return execution;
	}

}
