/*
 * A status value pairing an overall progress with a sub progress, both required in JSON, with
 * equality and hashing over the pair.
 */
package com.jalvelio.dto.tasks;

import com.fasterxml.jackson.annotation.JsonProperty;

public class TaskStatusCompoundProgress extends TaskStatusValue {
	@JsonProperty(required = true)
	private TaskProgress allProgress;
	@JsonProperty(required = true)
	private TaskProgress subProgress;
	
	public TaskProgress getAllProgress() {
		return allProgress;
	}
	
	public void setAllProgress(TaskProgress value) {
		this.allProgress = value;
	}
	
	public TaskProgress getSubProgress() {
		return subProgress;
	}
	
	public void setSubProgress(TaskProgress value) {
		this.subProgress = value;
	}
	
	@Override
	public void accept(TaskStatusValueVisitor v) {
		v.visit(this);
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		
		TaskStatusCompoundProgress that = (TaskStatusCompoundProgress) o;
		
		// Both progress objects are dereferenced, so equals and hashCode need them set; a
		// default-constructed instance has them null.
		if (!allProgress.equals(that.allProgress)) {
			return false;
		}
		return subProgress.equals(that.subProgress);
	}
	
	@Override
	public int hashCode() {
		// Combines the two hashes with the 31 multiplier, so swapping overall and sub progress
		// changes the result.
		int result = allProgress.hashCode();
		result = 31 * result + subProgress.hashCode();
		return result;
	}
}
