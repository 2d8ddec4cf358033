/*
 * Exit menu action labelled from localized strings. When triggered, it does nothing but post a new
 * ExitEvent on the injected Guava EventBus, leaving the exit itself to whatever subscribes to that
 * event.
 */
package com.jalvelio.ui.main;

import com.jalvelio.common.StringResource;
import com.google.common.eventbus.EventBus;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class ExitAction extends AbstractAction {

	private final EventBus eventBus;

	@Autowired
	ExitAction(StringResource strRes, EventBus eventBus) {
		this.eventBus = eventBus;

		putValue(NAME, strRes.getString("ui.exit"));
		putValue(MNEMONIC_KEY, (int) strRes.getString("ui.exit.mnemonic").charAt(0));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		eventBus.post(new ExitEvent());
	}
}
