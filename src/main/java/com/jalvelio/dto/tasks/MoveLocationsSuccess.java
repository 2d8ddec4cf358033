/*
 * Result of a completed move: for each location type, a destination path and whether moving files
 * there was requested, plus a flag that some deletions failed.
 */
package com.jalvelio.dto.tasks;

import com.jalvelio.common.locations.LocationType;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

public class MoveLocationsSuccess extends TaskSuccessResult {
	private final Map<LocationType, LocationModel> locations;
	private final boolean deletionFailuresPresent;

	public MoveLocationsSuccess(
		@JsonProperty( "locations" ) Map<LocationType, LocationModel> locations,
		@JsonProperty( "deletionFailuresPresent") boolean deletionFailuresPresent
	) {
		// The map is stored and returned as the same instance, so changes made through
		// getLocations show up in this object.
		this.locations = locations;
		this.deletionFailuresPresent = deletionFailuresPresent;
	}

	public Map<LocationType, LocationModel> getLocations() {
		return this.locations;
	}

	public boolean getDeletionFailuresPresent() {
		return this.deletionFailuresPresent;
	}

	@Override
	public void accept( TaskSuccessResultVisitor visitor ) {}

	public static class LocationModel {
		private final String destinationPath;
		private final boolean moveFilesToDestinationRequested;

		/**
		 * Binding fails when destinationPath is absent, while a missing
		 * moveFilesToDestinationRequested leaves the primitive at false.
		 */
		@JsonCreator
		public LocationModel(
			@JsonProperty( value = "destinationPath", required = true ) String destinationPath,
			@JsonProperty( "moveFilesToDestinationRequested" ) boolean moveFilesToDestinationRequested
		) {
			this.destinationPath = destinationPath;
			this.moveFilesToDestinationRequested = moveFilesToDestinationRequested;
		}

		public String getDestinationPath() {
			return this.destinationPath;
		}

		public boolean isMoveFilesToDestinationRequested() {
			return this.moveFilesToDestinationRequested;
		}
	}
}
