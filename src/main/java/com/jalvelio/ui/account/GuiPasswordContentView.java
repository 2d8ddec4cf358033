/*
 * Adapts a password panel to a dialog host: an attached dialog becomes a fixed-size modal window
 * with the panel's title and default button. Opening subscribes this view to the event bus;
 * closing posts a cancel event for the panel's type.
 */
package com.jalvelio.ui.account;

import com.jalvelio.ui.dialog.UiDialogContentView;
import com.jalvelio.ui.dialog.UiDialogView;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.Optional;

import javax.swing.JComponent;

public class GuiPasswordContentView implements UiDialogContentView {
	private final GuiPasswordPanel guiPasswordPanel;
	private final EventBus eventBus;
	private final String title;
	private Optional<UiDialogView> parentView = Optional.empty();

	GuiPasswordContentView(
		GuiPasswordPanel guiPasswordPanel,
		EventBus eventBus,
		String title)
	{
		this.guiPasswordPanel = guiPasswordPanel;
		this.eventBus = eventBus;
		this.title = title;
	}

	@Override
	public void setParentView(UiDialogView view) {
		parentView = Optional.ofNullable(view);
		parentView.ifPresent(v -> {
			v.setResizable(false);
			v.setModal(true);
			v.setTitle(title);
			v.setDefaultButton(guiPasswordPanel.getDefaultButton());
			v.pack();
		});
	}

	@Override
	public JComponent getUI() {
		return guiPasswordPanel.getUI();
	}

	@Override
	public void opened() {
		// Registration must come before any stop event is posted, or that event will not dispose
		// the dialog.
		eventBus.register(this);
	}

	@Override
	public void closing() {
		eventBus.post(new GuiPasswordCancelEvent(guiPasswordPanel.getType()));
	}

	@Subscribe
	void handleGuiPasswordStopEvent(GuiPasswordStopEvent event) {
		// RESTORE stop events are ignored here and leave the dialog open.
		if(event.getType().equals(GuiPasswordEvent.EventType.OPTIONS) ||
			event.getType().equals(GuiPasswordEvent.EventType.STARTUP))
		{
			parentView.ifPresent(UiDialogView::dispose);
		}
	}
}
