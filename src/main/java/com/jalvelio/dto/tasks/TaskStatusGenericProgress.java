/*
 * A status value wrapping one TaskProgress and exposing its fields through flat accessors that
 * read and write the wrapped object.
 */
package com.jalvelio.dto.tasks;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nonnull;

public class TaskStatusGenericProgress extends TaskStatusValue {
	private final TaskProgress progress;
	
	/**
	 * The annotated constructor lets Jackson build the instance from the required progress
	 * property; the object passed in is kept and shared, not copied.
	 */
	public TaskStatusGenericProgress(@Nonnull @JsonProperty(value = "progress", required = true) TaskProgress progress) {
		this.progress = progress;
	}
	
	public TaskStatusGenericProgress() {
		progress = new TaskProgress();
	}
	
	/**
	 * Marked ignored so that minimum, maximum and position are written only inside the nested
	 * progress object. The message getter is not ignored and appears at both levels.
	 */
	@JsonIgnore
	public long getProgressMinimum() {
		return progress.getMinimum();
	}
	
	public void setProgressMinimum(long value) {
		progress.setMinimum(value);
	}
	
	@JsonIgnore
	public long getProgressMaximum() {
		return progress.getMaximum();
	}
	
	public void setProgressMaximum(long value) {
		progress.setMaximum(value);
	}
	
	@JsonIgnore
	public long getProgressPosition() {
		return progress.getPosition();
	}
	
	public void setProgressPosition(long value) {
		progress.setPosition(value);
	}
	
	public String getProgressMessage() {
		return progress.getMessage();
	}
	
	public void setProgressMessage(String value) {
		progress.setMessage(value);
	}
	
	public final TaskProgress getProgress() {
		return progress;
	}
	
	@Override
	public void accept(TaskStatusValueVisitor v) {
		v.visit(this);
	}
	
	@Override
	public boolean equals(Object o) {
		
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		TaskStatusGenericProgress that = (TaskStatusGenericProgress) o;
		// There is no identity shortcut, and equality also needs the superclass's equals to agree.
		return super.equals(that) && progress.equals(that.progress);
	}
	
	@Override
	public int hashCode() {
		// Adds the two hashes instead of folding them with 31.
		return super.hashCode() + progress.hashCode();
	}
}
