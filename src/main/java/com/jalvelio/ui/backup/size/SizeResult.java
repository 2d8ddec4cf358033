/*
 * Immutable wrapper holding one task result, returned unchanged by its getter.
 */
package com.jalvelio.ui.backup.size;

import com.jalvelio.dto.tasks.TaskResult;

class SizeResult {
	private final TaskResult result;

	SizeResult(TaskResult result) {
		this.result = result;
	}

	public TaskResult getResult() {
		return result;
	}
}
