/*
 * Immutable event carrying the task id of a restore that started.
 */
package com.jalvelio.ui.restore;

public class RestoreStartedEvent{

	private final String taskId;
	
	public RestoreStartedEvent(String taskId){
		this.taskId = taskId;
	}
	
	public String getTaskId(){
		return taskId;
	}

}
