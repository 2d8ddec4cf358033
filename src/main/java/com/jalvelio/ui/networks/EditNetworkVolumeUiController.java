/*
 * Drives editing of an existing network volume. setModel supplies the volume, and load POSTs its
 * network path to "networks/servers/share". It stores the returned NetworkRequestLocationModel and
 * fills the view from it. commit sends the edited values through AddNetworkVolumeUiService.addPath
 * with the location from that response, so the service issues a PUT rather than a POST.
 * isCommitEnabled stays false until a load has succeeded and some field differs from the loaded
 * values. Successful commit and cancel both detach, reset the view and post
 * NetworkVolumeNavigateToSourceEvent.
 */
package com.jalvelio.ui.networks;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.dto.credentials.CredentialsModel;
import com.jalvelio.dto.networks.NetworkRequestLocationModel;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.RestService;
import com.jalvelio.ui.UiText;
import com.jalvelio.ui.tt.TreeTableUiEntryWithDetail;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EditNetworkVolumeUiController implements NetworkVolumeUiController<EditNetworkVolumeUiController> {

	private static final Logger LOGGER = LoggerFactory.getLogger(EditNetworkVolumeUiController.class);
	private final AddNetworkVolumeUiService service;
	private final AsyncRequestService asyncRequestService;
	private final EventBus eventBus;

	private NetworkVolumeUiView<EditNetworkVolumeUiController> view;
	private final StringResource strRes;
	private NetworkVolumeUiModel model;
	private RestService restService;
	/**
	 * Null until load succeeds; commit reads its location, and isCommitEnabled returns false while
	 * it is null.
	 */
	private NetworkRequestLocationModel locationModel;

	private TreePath sourcePath;
	private TreeTableUiEntryWithDetail source;

	@Autowired
	public EditNetworkVolumeUiController(AddNetworkVolumeUiService service, AsyncRequestService asyncRequestService,
	                                     EventBus eventBus, StringResource strRes, RestService restService) {
		this.service = service;
		this.asyncRequestService = asyncRequestService;
		this.eventBus = eventBus;
		this.strRes = strRes;
		this.restService = restService;
	}

	@Override
	public void setView(NetworkVolumeUiView<EditNetworkVolumeUiController> view) {
		this.view = view;
	}

	@Override
	public void attach(TreePath sourcePath, TreeTableUiEntryWithDetail source) {
		Preconditions.checkNotNull(sourcePath, "sourcePath");
		this.sourcePath = sourcePath;
		this.source = source;
	}

	@Override
	public void detach() {
		if (source != null) {
			source.setDetail(null);
		}
		sourcePath = null;
		source = null;
	}

	public void load() {
		// Cleared first, so values from an earlier volume cannot enable commit while the new load
		// is pending or after it fails.
		locationModel = null;

		view.setBusy(true);
		asyncRequestService.doRequestForObject(
				() -> restService.postForObject("networks/servers/share", model.getNetworkPath(), NetworkRequestLocationModel.class),
				response -> {
					locationModel = response;
					view.setNetworkPath(model.getNetworkPath());
					view.setFilesMarkedOfflineSkipped(locationModel.isFilesMarkedOfflineSkipped());
					view.setUseLegacyTraversal(locationModel.isUseLegacyTraversal());

					view.hideError();
					// With stored credentials the username is shown and the password left absent;
					// without them both are set to empty text.
					if (locationModel.getCredentials().isPresent()) {
						view.setUsername(locationModel.getCredentials().get().getUsername());
						view.setPassword(Optional.empty());
					} else {
						view.setUsername("");
						view.setPassword(Optional.of(""));
					}
					view.setAuthCheckBox(locationModel.isCredentialsEnabled());
					view.setBusy(false);
				},
				ex -> {
					// On failure the form is only unblocked; locationModel stays null, so commit
					// remains disabled.
					LOGGER.error(strRes.getString("ui.edit.network.volume.load.failed"), ex);
					view.setBusy(false);
				});
	}

	@Override
	public void commit() {
		final String path = view.getPath();
		if (!validate(view)) {
			return;
		}

		view.setBusy(true);
		// Passing the loaded location makes addPath PUT to it instead of POSTing a new share.
		asyncRequestService.doRequestForObject(
				() -> service.addPath(
						path,
						view.isFilesMarkedOfflineSkipped(),
						view.getUsername(),
						view.getPassword(),
						Optional.of(locationModel.getLocation()),
						view.isAuthenticated(),
						view.isUseLegacyTraversal()),
				result -> {
					// Created before detach clears sourcePath; success posts true here, where
					// cancel posts false.
					NetworkVolumeNavigateToSourceEvent event = new NetworkVolumeNavigateToSourceEvent(sourcePath, true);
					detach();
					view.setBusy(false);
					view.reset();
					eventBus.post(event);
				},
				ex -> {
					view.setBusy(false);
					LOGGER.error(strRes.getString("ui.add.network.volume.failed"), ex);
					view.setBadPath(path, UiText.literal(ex.getMessage()));
				});
	}

	@Override
	public void onCancel() {
		NetworkVolumeNavigateToSourceEvent event = new NetworkVolumeNavigateToSourceEvent(sourcePath, false);
		detach();
		view.reset();
		eventBus.post(event);

	}

	@Override
	public boolean isCommitEnabled() {
		if (locationModel == null) {
			return false;
		}
		// Absent credentials compare as an empty username.
		String modelUsername = locationModel.getCredentials().map(CredentialsModel::getUsername).orElse("");
		// Needs a non-empty path and at least one change against the loaded values; for example,
		// loaded legacy traversal false and the box now ticked enables commit. The password is
		// compared with the value from setModel's model, not the loaded location.
		return (!view.getPath().isEmpty()) && ((view.isFilesMarkedOfflineSkipped() != locationModel.isFilesMarkedOfflineSkipped())
				|| (view.isUseLegacyTraversal() != locationModel.isUseLegacyTraversal())
				|| (view.isAuthenticated() != locationModel.isCredentialsEnabled())
				|| (!view.getUsername().equals(modelUsername)) || (!view.getPassword().equals(model.getPassword())));
	}

	/**
	 * Must be called before load, which reads the network path from this model.
	 */
	public void setModel(NetworkVolumeUiModel model) {
		this.model = model;
	}
}
