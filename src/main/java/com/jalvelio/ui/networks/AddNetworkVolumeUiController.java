/*
 * Drives the add-network-volume form. The view registers itself through setView from its own
 * constructor, and attach then records the tree entry the form was opened from. commit validates
 * the form and runs AddNetworkVolumeUiService.addPath through the AsyncRequestService while the
 * view is busy. On success it detaches, resets the view and posts AddNetworkVolumeEvent with the
 * resulting path; on failure it marks the path as bad with the exception message. onCancel posts a
 * navigate-to-source event instead.
 */
package com.jalvelio.ui.networks;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.ui.AsyncRequestService;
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
public class AddNetworkVolumeUiController 
	implements NetworkVolumeUiController<AddNetworkVolumeUiController> {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(AddNetworkVolumeUiController.class);

	private final StringResource strRes;
	private final AddNetworkVolumeUiService service;
	private final AsyncRequestService asyncRequestService;
	private final EventBus eventBus;
	
	/**
	 * Set by AddNetworkVolumeUiView's constructor; null until then, and commit, onCancel and
	 * isCommitEnabled all read it.
	 */
	private NetworkVolumeUiView<AddNetworkVolumeUiController> view;
	private TreePath sourcePath;
	private TreeTableUiEntryWithDetail source;

	@Autowired
	public AddNetworkVolumeUiController(
			AddNetworkVolumeUiService service, 
			AsyncRequestService asyncRequestService, 
			EventBus eventBus,
			StringResource strRes) {
		
		this.service = service;
		this.asyncRequestService = asyncRequestService;
		this.eventBus = eventBus;
		this.strRes = strRes;
	}
	
	@Override
	public void setView(NetworkVolumeUiView<AddNetworkVolumeUiController> view) {
		this.view=view;
	}	

	@Override
	public void attach(TreePath sourcePath, TreeTableUiEntryWithDetail source){
		// The source path is required because onCancel builds its event from it; source itself may
		// be null.
		Preconditions.checkNotNull(sourcePath, "sourcePath");
		this.sourcePath = sourcePath;
		this.source = source;
	}
	
	@Override
	public void detach(){
		// Clears the detail shown on the originating tree entry before the references are dropped.
		if(source!=null){
			source.setDetail(null);
		}
		sourcePath=null;
		source=null;
	}
	
	@Override
	public void commit() {
		if(!validate(view)){
			return;
		}
		
		final String path=view.getPath();
		String username;
		Optional<String> password;
		// Without authentication the username is empty and the password absent, so the service
		// builds no credentials.
		if(view.isAuthenticated()) {
			username = view.getUsername();
			password = view.getPassword();
		} else {
			username = "";
			password = Optional.empty();
		}
		
		// Both the success and the failure callbacks clear the busy state.
		view.setBusy(true);
		
		// The path and credentials were read above; the remaining flags are read from the view
		// when the request supplier runs.
		asyncRequestService.doRequestForObject(()->{
			return service.addPath(
					path, 
					view.isFilesMarkedOfflineSkipped(), 
					username, 
					password, 
					Optional.empty(), 
					view.isAuthenticated(), 
					view.isUseLegacyTraversal());
		}, (result)->{
			detach();
			view.setBusy(false);
			view.reset();
			eventBus.post(new AddNetworkVolumeEvent(result));
		}, (ex)->{
			view.setBusy(false);
			LOGGER.error(strRes.getString("ui.add.network.volume.failed"), ex);
			view.setBadPath(path, UiText.literal(ex.getMessage()));
		});	
	}
	
	@Override
	public void onCancel() {
		// Built before detach because detach sets sourcePath to null.
		NetworkVolumeNavigateToSourceEvent event=new NetworkVolumeNavigateToSourceEvent(sourcePath, false);
		detach();
		view.reset();		
		eventBus.post(event);
		
	}

	@Override
	public boolean isCommitEnabled() {
		// Commit is allowed as soon as the path text is non-empty; fuller checks happen in
		// commit's validation.
		return !view.getPath().isEmpty();
	}
}
