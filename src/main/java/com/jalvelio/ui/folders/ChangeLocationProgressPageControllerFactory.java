/*
 * Supplies a controller attacher for the remote task registered as "MoveLocationsTask". Its
 * starter turns a ChangeLocationUiModel into a LocationsTransferModel with one entry and posts it
 * to the locations/move endpoint. The chosen WorkingFolderOption becomes that entry's LocationType
 * key, and the display name "Change Location" is kept apart from the registered task name.
 */
package com.jalvelio.ui.folders;

import com.jalvelio.common.locations.LocationType;
import com.jalvelio.dto.locations.LocationModel;
import com.jalvelio.dto.locations.LocationsTransferModel;
import com.jalvelio.ui.RestService;
import com.jalvelio.ui.progress.GenericTaskProgressView;
import com.jalvelio.ui.progress.GenericTaskProgressViewControllerCreator;
import com.jalvelio.ui.progress.RemoteTaskStarter;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

/**
 * Creates progress controllers for the remote task that moves a location to a new destination.
 */
@Component
public class ChangeLocationProgressPageControllerFactory {
	private static final String taskName = "Change Location";

	private final GenericTaskProgressViewControllerCreator pageControllerCreator;
	private final RestService restService;

	@Autowired
	public ChangeLocationProgressPageControllerFactory(final GenericTaskProgressViewControllerCreator pageControllerCreator,
			final RestService restService) {
		this.pageControllerCreator = pageControllerCreator;
		this.restService = restService;
	}

	/**
	 * Each call builds a new attacher with its own TaskStarter.
	 */
	public GenericTaskProgressView.ControllerAttacher<ChangeLocationUiModel> create() {
		String registeredTaskName = "MoveLocationsTask";
		return this.pageControllerCreator.createPageController(registeredTaskName, new TaskStarter());
	}

	class TaskStarter implements RemoteTaskStarter<ChangeLocationUiModel> {
		@Override
		public String startTask(final ChangeLocationUiModel changeLocationUiModel) {

			// Returns the response body as is, which is null when the response has no body.
			ResponseEntity<String> responseEntity = restService.postForEntity("locations/move", translateToDto(changeLocationUiModel), String.class);
			return responseEntity.getBody();
		}

		/**
		 * Optional.of wraps the boxed flags, so those fields are always present, while the
		 * credentials Optional passes through unchanged.
		 */
		private LocationsTransferModel translateToDto(final ChangeLocationUiModel changeLocationUiModel) {
			Map<LocationType, LocationModel> locationMap = new HashMap<>();
			locationMap.put(toLocationType(changeLocationUiModel.getWorkingFolderOption()), new LocationModel(
					changeLocationUiModel.getDestinationPath(),
					Optional.of(changeLocationUiModel.isNetworkLocation()),
					changeLocationUiModel.getCredentials(),
					Optional.of(changeLocationUiModel.isMoveFilesToNewDestinationRequested())
			));
			return new LocationsTransferModel(locationMap);
		}

		private LocationType toLocationType(final WorkingFolderOption workingFolderOption) {
			// A null option throws NullPointerException from the switch, and any option not listed
			// throws IllegalArgumentException.
			switch (workingFolderOption) {
				case EDIT_DATA:
					return LocationType.DATA;
				case EDIT_LOGS:
					return LocationType.LOGS;
				case EDIT_LOCAL_BACKUP_COPY:
					return LocationType.LOCAL_COPY;
				default:
					throw new IllegalArgumentException("Unhandled option: " + workingFolderOption);
			}
		}

		@Override
		public String getTaskDisplayName() {
			return taskName;
		}
	}
}
