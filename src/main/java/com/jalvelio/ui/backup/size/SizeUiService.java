/*
 * Blocking REST client for size tasks. start posts to size and returns the new task id, and cancel
 * posts to the task's cancel endpoint and logs the reply. getStatus and getResult fetch the task's
 * status and result. Every method checks that it runs off the UI thread, because each call waits
 * on the network.
 */
package com.jalvelio.ui.backup.size;

import com.jalvelio.dto.tasks.TaskResult;
import com.jalvelio.dto.tasks.TaskStatus;
import com.jalvelio.ui.RestService;
import com.jalvelio.ui.UiPreconditions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class SizeUiService {
	private static final Logger log = LoggerFactory.getLogger(SizeUiService.class);

	private final UiPreconditions uiPreconditions;
	private final RestService restService;

	@Autowired
	SizeUiService(UiPreconditions uiPreconditions, RestService restService) {
		this.uiPreconditions = uiPreconditions;
		this.restService = restService;
	}

	public String start() {
		uiPreconditions.checkBackgroundThread();
		return restService.postForObject("size", "", String.class);
	}

	public void cancel(String taskId) {
		uiPreconditions.checkBackgroundThread();
		// The task id fills the {taskId} placeholder in the path.
		String result = restService.postForObject("tasks/{taskId}/cancel", "", String.class, taskId);
		log.info("Cancel task result: " + result);
	}

	TaskStatus getStatus(String taskId) {
		uiPreconditions.checkBackgroundThread();
		return restService.getForObject("tasks/{taskID}/status", TaskStatus.class, taskId);
	}

	TaskResult getResult(String taskId) {
		uiPreconditions.checkBackgroundThread();
		return restService.getForObject("tasks/{taskID}/result", TaskResult.class, taskId);
	}
}
