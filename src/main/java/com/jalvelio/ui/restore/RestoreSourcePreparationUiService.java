/*
 * Sends the REST request that queues a restore source preparation task and returns the task id
 * string from the server's response.
 */
package com.jalvelio.ui.restore;

import com.jalvelio.dto.tasks.BackupInfo;
import com.jalvelio.dto.tasks.RestoreSourcePreparationRequest;
import com.jalvelio.ui.RestService;
import com.jalvelio.ui.UiPreconditions;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RestoreSourcePreparationUiService {

	private final UiPreconditions uiPreconditions;
	private final RestService restService;

	@Autowired
	public RestoreSourcePreparationUiService(UiPreconditions uiPreconditions, RestService restService) {
		this.uiPreconditions = uiPreconditions;
		this.restService = restService;
	}

	/**
	 * Must be called off the UI thread; checkBackgroundThread enforces this before any request is
	 * made.
	 */
	String queuePreparationTask(BackupInfo backupInfo, Optional<String> alternateServer) {
		uiPreconditions.checkBackgroundThread();
		String backupDateText = backupInfo.getDate().toString();
		RestoreSourcePreparationRequest request = new RestoreSourcePreparationRequest(backupInfo.getType(), backupInfo.getPath());
		// With no alternate server, an empty suffix leaves the URL unchanged.
		String alternateServerString = alternateServer.map(server -> "&alternateServer=" + server).orElse("");	
		// The date text, type and path fill the three template placeholders in order. Type and
		// path are also sent in the request body.
		return restService.postForObject("backups/{date}/browse?backupType={backupType}&backupPath={backupPath}" + alternateServerString, request,
		                                 String.class, backupDateText, backupInfo.getType(), backupInfo.getPath());
	}

}
