/*
 * Adapts `CheckEncryptionKeyView` to the dialog framework. When a parent dialog is set, it makes
 * it a non-resizable modal with the view's title and default button. The view's Close button posts
 * `CancelCheckKeyEvent`, which this class, registered on the bus in `opened`, answers by disposing
 * the dialog.
 */
package com.jalvelio.ui.account;

import com.jalvelio.ui.dialog.UiDialogContentView;
import com.jalvelio.ui.dialog.UiDialogView;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.Optional;

import javax.swing.JComponent;

public class CheckEncryptionKeyContentView implements UiDialogContentView {

	private final CheckEncryptionKeyView checkEncryptionKeyView;
	private final EventBus eventBus;
	private Optional<UiDialogView> parentView = Optional.empty();

	CheckEncryptionKeyContentView(CheckEncryptionKeyView checkEncryptionKeyView, EventBus eventBus) {
		this.checkEncryptionKeyView = checkEncryptionKeyView;
		this.eventBus = eventBus;
	}

	/**
	 * A null view leaves `parentView` empty and skips the setup. `pack` runs last, so the size
	 * reflects the configured content.
	 */
	@Override public void setParentView(UiDialogView view) {
		this.parentView = Optional.ofNullable(view);
		this.parentView.ifPresent(v -> {
			v.setResizable(false);
			v.setModal(true);
			v.setTitle(checkEncryptionKeyView.getTitle());
			v.setDefaultButton(checkEncryptionKeyView.getDefaultButton());
			v.pack();
		});
	}

	@Override public JComponent getUI() {
		return checkEncryptionKeyView.getUI();
	}

	@Override public void opened() {
		eventBus.register(this);
	}

	@Override public void closing() {
		parentView.ifPresent(UiDialogView::dispose);
	}

	/**
	 * Disposes the dialog and unregisters, so later cancel events no longer reach this instance.
	 */
	@Subscribe void handleCancelCheckKeyEventEvent(CancelCheckKeyEvent event) {
		parentView.ifPresent(UiDialogView::dispose);
		eventBus.unregister(this);
	}


}
