/*
 * The add-volume form: it reuses the shared NetworkVolumeUiView layout with the AddLook appearance
 * and connects itself to its controller.
 */
package com.jalvelio.ui.networks;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.credentials.CredentialsUiFactory;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiStyles;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AddNetworkVolumeUiView extends NetworkVolumeUiView<AddNetworkVolumeUiController> {
	
	@Autowired
	public AddNetworkVolumeUiView(
			StringResource strRes, 
			UiStyles uiStyles, 
			UiImages uiImages, 
			AddNetworkVolumeUiController controller, 
			CredentialsUiFactory credentialsFactory) {
		
		super(strRes, uiStyles, uiImages, controller, credentialsFactory, new AddLook());
		// Registers this view with the controller during construction, so the controller has its
		// view before any user action reaches it.
		controller.setView(this);
	}
	
	/**
	 * Lets other code enable or disable the inherited cancel button.
	 */
	public void setCancelEnabled(boolean enabled) {
		cancelButton.setEnabled(enabled);
	}	
}
