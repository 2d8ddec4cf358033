/*
 * Describes a planned move of location folders. Each location tells DirectoryCopier what to copy,
 * says whether a move was requested, and has optional hooks to run before and after the move.
 * persistLocations saves the new locations into settings.
 */
package com.jalvelio.service.locations;

import com.jalvelio.common.file.DirectoryCopier;
import com.jalvelio.common.locations.LocationType;

import java.io.IOException;
import java.util.List;

public interface MoveLocationsModel {
	void persistLocations() throws IOException;

	List<Location> getLocations();

	interface Location extends DirectoryCopier.Traits {
		boolean isMoveToDestinationRequested();

		LocationType getLocationType();

		default void performPreMoveActions() throws Exception {
		}

		default void performPostMoveActions() throws Exception {
		}
	}
}
