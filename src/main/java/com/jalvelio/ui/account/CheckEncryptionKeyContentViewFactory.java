/*
 * Builds a dialog content view around a new `CheckEncryptionKeyView` for the given controller,
 * sharing the one event bus.
 */
package com.jalvelio.ui.account;

import com.google.common.eventbus.EventBus;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CheckEncryptionKeyContentViewFactory {

	private final CheckEncryptionKeyViewFactory checkEncryptionKeyViewFactory;
	private final EventBus eventBus;

	@Autowired
	CheckEncryptionKeyContentViewFactory(
		CheckEncryptionKeyViewFactory checkEncryptionKeyViewFactory,
		EventBus eventBus
	) {
		this.checkEncryptionKeyViewFactory = checkEncryptionKeyViewFactory;
		this.eventBus = eventBus;
	}

	/**
	 * Creating the inner view attaches it to the controller, replacing any view attached before,
	 * since the controller holds only one.
	 */
	CheckEncryptionKeyContentView create(CheckEncryptionKeyController controller) {
		return new CheckEncryptionKeyContentView(
			checkEncryptionKeyViewFactory.create(controller),
			eventBus
		);
	}

}
