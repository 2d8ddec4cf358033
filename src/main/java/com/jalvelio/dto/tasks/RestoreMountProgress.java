/*
 * Progress for one mount point during a restore: its selection and execution figures, its own
 * status and an optional last path. Equality is deep, delegating to the nested objects' equals,
 * and hashCode folds their hashes in the same order.
 */
package com.jalvelio.dto.tasks;

import com.fasterxml.jackson.annotation.JsonProperty;

public class RestoreMountProgress {
	@JsonProperty(required = true)
	@SuppressWarnings("unused")
	private RestoreMountSelectionProgress selection;

	@JsonProperty(required = true)
	@SuppressWarnings("unused")
	private RestoreMountExecutionProgress execution;

	@JsonProperty(required = true)
	@SuppressWarnings("unused")
	private TaskStatusType status;

	@JsonProperty(required = true)
	@SuppressWarnings("unused")
	private String mountPoint;

	/**
	 * The only field not marked required; equals and hashCode accept it as null and treat two
	 * nulls as equal.
	 */
	@SuppressWarnings("unused")
	private String lastPath;

	public RestoreMountSelectionProgress getSelection() {
		return selection;
	}

	public void setSelection( RestoreMountSelectionProgress value )
	{
		this.selection = value;
	}

	public RestoreMountExecutionProgress getExecution() {
		return execution;
	}

	public void setExecution( RestoreMountExecutionProgress value ) {
		this.execution = value;
	}

	public TaskStatusType getStatus() {
		return status;
	}

	public void setStatus( TaskStatusType value ) {
		this.status = value;
	}

	public String getMountPoint() {
		return mountPoint;
	}

	public void setMountPoint( String value ) {
		this.mountPoint = value;
	}

	public String getLastPath() {
		return lastPath;
	}

	public void setLastPath( String value ) {
		this.lastPath = value;
	}

	@Override
	public boolean equals( Object o ) {
		if ( this == o ) return true;
		if ( o == null || getClass() != o.getClass() ) return false;

		RestoreMountProgress that = (RestoreMountProgress)o;

		// selection, execution and mountPoint are dereferenced without a null check, so both
		// objects must have them set before being compared; status is compared by reference.
		if ( !selection.equals( that.selection ) ) return false;
		if ( !execution.equals( that.execution ) ) return false;
		if ( status != that.status ) return false;
		if ( !mountPoint.equals( that.mountPoint ) ) return false;
		return lastPath != null ? lastPath.equals( that.lastPath ) : that.lastPath == null;

	}

	@Override
	public int hashCode() {
		// Seeds with the selection hash and multiplies by 31 before each further field, so
		// swapping two field values changes the result; a null lastPath adds 0.
		int result = selection.hashCode();
		result = 31*result + execution.hashCode();
		result = 31*result + status.hashCode();
		result = 31*result + mountPoint.hashCode();
		result = 31*result + ( lastPath != null ? lastPath.hashCode() : 0 );
		return result;
	}
}
