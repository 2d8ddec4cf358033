/*
 * Spring component that keeps the shared string resources, password-field factory, event bus and
 * images. It builds a new `CheckEncryptionKeyView` for each controller given to `create`.
 */
package com.jalvelio.ui.account;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.PasswordFactory;
import com.jalvelio.ui.images.UiImages;
import com.google.common.eventbus.EventBus;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CheckEncryptionKeyViewFactory {

	private final StringResource stringResource;
	private final PasswordFactory passwordFactory;
	private final EventBus eventBus;
	private final UiImages uiImages;

	@Autowired
	public CheckEncryptionKeyViewFactory(
		StringResource stringResource,
		PasswordFactory passwordFactory,
		EventBus eventBus,
		UiImages uiImages
	) {
		this.stringResource = stringResource;
		this.passwordFactory = passwordFactory;
		this.eventBus = eventBus;
		this.uiImages = uiImages;
	}

	/**
	 * Each call returns a new view, whose constructor attaches it to the controller.
	 */
	CheckEncryptionKeyView create(CheckEncryptionKeyController checkEncryptionKeyController) {
		return new CheckEncryptionKeyView(checkEncryptionKeyController, stringResource, passwordFactory, eventBus, uiImages);
	}
}
