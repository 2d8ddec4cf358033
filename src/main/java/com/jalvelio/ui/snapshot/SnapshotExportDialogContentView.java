/*
 * Adapts SnapshotExportView to the UiDialog contract: it configures the parent dialog when
 * attached and closes it through the event bus. opened registers this object as a subscriber, and
 * closing posts SnapshotExportDialogDisposeEvent. The view posts that same event on Cancel and
 * after a successful save, so each of these routes ends in the handler that disposes the dialog
 * and unregisters.
 */
package com.jalvelio.ui.snapshot;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.dialog.UiDialogContentView;
import com.jalvelio.ui.dialog.UiDialogView;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.Optional;

import javax.swing.JComponent;

public class SnapshotExportDialogContentView implements UiDialogContentView {

	private final StringResource strRes;
	private final SnapshotExportView snapshotExportView;
	private final EventBus eventBus;
	private Optional<UiDialogView> parentView = Optional.empty();

	SnapshotExportDialogContentView(
		final StringResource strRes,
		final SnapshotExportView snapshotExportView,
		final EventBus eventBus
	) {
		this.strRes = strRes;
		this.snapshotExportView = snapshotExportView;
		this.eventBus = eventBus;
	}

	@Override
	public void setParentView(final UiDialogView view) {
		parentView = Optional.ofNullable(view);
		parentView.ifPresent(v -> {
			v.setTitle(strRes.getString("ui.snapshot.title.snapshot.backup"));
			v.setDefaultButton(snapshotExportView.getDefaultButton());
			v.setModal(true);
			v.setResizable(false);
			v.pack();
		});
	}

	@Override
	public JComponent getUI() {
		return snapshotExportView.getUI();
	}

	@Override
	public void opened() {
		eventBus.register(this);
	}

	@Override
	public void closing() {
		eventBus.post(new SnapshotExportDialogDisposeEvent());
	}

	@Subscribe
	void handleSnapshotExportDialogDisposeEvent(SnapshotExportDialogDisposeEvent event) {
		// The event carries no identity, so every registered instance disposes its dialog on any
		// post; unregistering stops further events reaching this one.
		parentView.ifPresent(UiDialogView::dispose);
		eventBus.unregister(this);
	}
}
