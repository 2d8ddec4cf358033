/*
 * The success result of a summary task, carrying the required log content and dispatching itself
 * to the result visitor's matching overload.
 */
package com.jalvelio.dto.tasks;

import com.jalvelio.dto.log.LogContent;
import com.fasterxml.jackson.annotation.JsonProperty;

public class SummarySuccess extends TaskSuccessResult {
	@JsonProperty(required = true)
	private LogContent summary;
	
	@Override
	public void accept(TaskSuccessResultVisitor v) {
		v.visit(this);
	}
	
	public LogContent getSummary() {
		return summary;
	}
	
	public void setSummary(LogContent summary) {
		this.summary = summary;
	}
}
