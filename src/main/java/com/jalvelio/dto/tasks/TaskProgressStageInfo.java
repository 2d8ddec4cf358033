/*
 * Tracks which progress stage a task is in, when it started and a stage counter. NON_EMPTY leaves
 * null values, such as an unset stage, out of the JSON.
 */
package com.jalvelio.dto.tasks;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class TaskProgressStageInfo {
	@JsonProperty(required = true)
	private long startedTime;
	@JsonProperty(required = true)
	private TaskProgressStage stage;
	/**
	 * Not required in JSON, unlike the other two fields, and exposed as currentStageCount through
	 * its accessors.
	 */
	private int currentStage;
	
	/**
	 * Starts in PREPARING with the given counter; startedTime stays 0 until setStartedTime is
	 * called.
	 */
	public static TaskProgressStageInfo create(int defaultStage) {
		TaskProgressStageInfo stageInfo = new TaskProgressStageInfo();
		stageInfo.setCurrentStageCount(defaultStage);
		stageInfo.setStage(TaskProgressStage.PREPARING);
		return stageInfo;
	}
	
	public long getStartedTime() {
		return startedTime;
	}
	
	public void setStartedTime(long startedTime) {
		this.startedTime = startedTime;
	}
	
	public TaskProgressStage getStage() {
		return stage;
	}
	
	public void setStage(TaskProgressStage stage) {
		this.stage = stage;
	}
	
	public int getCurrentStageCount() {
		return currentStage;
	}
	
	public void setCurrentStageCount(int currentStage) {
		this.currentStage = currentStage;
	}
}
