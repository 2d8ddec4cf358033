/*
 * The edit-volume form: it reuses the shared NetworkVolumeUiView layout with the EditLook
 * appearance. Handing it a volume model starts loading that volume's settings.
 */
package com.jalvelio.ui.networks;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.credentials.CredentialsUiFactory;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiStyles;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EditNetworkVolumeUiView extends NetworkVolumeUiView<EditNetworkVolumeUiController> {

	@Autowired
	public EditNetworkVolumeUiView(
			StringResource strRes, 
			UiStyles uiStyles, 
			UiImages uiImages, 
			EditNetworkVolumeUiController controller, 
			CredentialsUiFactory credentialsFactory) {
		
		super(strRes, uiStyles, uiImages, controller, credentialsFactory, new EditLook());
		// Registers this view during construction so that load and commit can update it.
		controller.setView(this);
	}
	
	/**
	 * Sets the model before calling load because load reads the network path from it; the load
	 * runs asynchronously and fills the form when it completes.
	 */
	public void setModel(NetworkVolumeUiModel model) {
		controller.setModel(model);
		controller.load();
	}	
}
