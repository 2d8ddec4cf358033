/*
 * The stages a task's progress goes through, each tied to a resource key that is resolved to
 * display text.
 */
package com.jalvelio.dto.tasks;

import com.jalvelio.common.StringResource;

public enum TaskProgressStage {
	PREPARING("ui.progress.preparing"),
	ESTIMATION("ui.progress.estimating"),
	ESTIMATION_INTERPRETATION("ui.progress.interpret.estimation"),
	PROCESSING("ui.progress.transmitting"),
	HASHING("ui.progress.hashing"),
	REQUEST_MISSING("ui.progress.request.missing"),
	FINALIZATION("ui.progress.finalization"),
	RESTORING("ui.progress.processing");
	private final String key;
	
	private TaskProgressStage(String key) {
		this.key = key;
	}
	
	/**
	 * Looks the stored key up in the given StringResource, so the text depends entirely on that
	 * resource.
	 */
	public String getMessage(StringResource strRes) {
		return strRes.getString(key);
	}
}
