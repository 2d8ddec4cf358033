/*
 * Reports the progress of a move as up to four optional parts: total, copy, delete and cancel.
 * Each part is kept as a nullable field and wrapped again by its getter, so a part that was empty
 * on the way in reads back as Optional.empty().
 */
package com.jalvelio.dto.tasks;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

public class MoveLocationsProgress extends TaskStatusValue {
	private final TaskProgress totalProgress;
	private final TaskProgress copyProgress;
	private final TaskProgress deleteProgress;
	private final TaskProgress cancelProgress;

	/**
	 * Jackson passes each named property as an Optional; orElse(null) unwraps it, so the fields
	 * never hold an Optional themselves.
	 */
	@JsonCreator
	public MoveLocationsProgress(
		@JsonProperty( "totalProgress" ) Optional<TaskProgress> totalProgress,
		@JsonProperty( "copyProgress" ) Optional<TaskProgress> copyProgress,
		@JsonProperty( "deleteProgress" ) Optional<TaskProgress> deleteProgress,
		@JsonProperty( "cancelProgress" ) Optional<TaskProgress> cancelProgress
	) {
		this.totalProgress = totalProgress.orElse( null );
		this.copyProgress = copyProgress.orElse( null );
		this.deleteProgress = deleteProgress.orElse( null );
		this.cancelProgress = cancelProgress.orElse( null );
	}

	/**
	 * A new Optional is built on each call; a part stored as null comes back empty.
	 */
	public Optional<TaskProgress> getTotalProgress() {
		return Optional.ofNullable( this.totalProgress );
	}

	public Optional<TaskProgress> getCopyProgress() {
		return Optional.ofNullable( this.copyProgress );
	}

	public Optional<TaskProgress> getDeleteProgress() {
		return Optional.ofNullable( this.deleteProgress );
	}

	public Optional<TaskProgress> getCancelProgress() {
		return Optional.ofNullable( this.cancelProgress );
	}

	@Override
	public void accept( TaskStatusValueVisitor visitor ) {}
}
