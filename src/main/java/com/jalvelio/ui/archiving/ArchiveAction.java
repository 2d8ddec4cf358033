/*
 * Swing action that opens the archiving start dialog; it stays disabled until a controller is
 * supplied, then records a telemetry event and shows a dialog built for that controller.
 */
package com.jalvelio.ui.archiving;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.UiUtilities;
import com.jalvelio.ui.dialog.UiDialog;
import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.telemetry.EventName;
import com.talrotro.telemetry.TelemetryOperations;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ArchiveAction extends AbstractAction {

	private final UiImages uiImages;

	private final ArchivingUiStartDialogContentViewFactory contentViewFactory;

	private final TelemetryOperations telemetry;

	private ArchivingUiController controller;

	@Autowired
	public ArchiveAction(StringResource strRes, UiImages icons,
	                     ArchivingUiStartDialogContentViewFactory contentViewFactory,
	                     TelemetryOperations telemetry) {
		uiImages = icons;
		this.contentViewFactory = contentViewFactory;
		this.telemetry = telemetry;

		putValue(NAME, strRes.getString("ui.archive"));
		// The first character of the mnemonic resource is used as the key code, for example 'A'
		// gives 65.
		putValue(MNEMONIC_KEY, (int)strRes.getString("ui.archive.mnemonic").charAt(0));
		putValue(SHORT_DESCRIPTION, strRes.getString("ui.archive.tooltip"));
		putValue(LARGE_ICON_KEY, icons.getIcon(UiImage.ARCHIVE_TB));
		setEnabled(false);
	}

	/**
	 * Enables the action here because the dialog built in actionPerformed needs this controller.
	 */
	void setController(ArchivingUiController controller) {
		this.controller = controller;
		this.setEnabled(true);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		telemetry.trackEvent(EventName.ARCHIVE.getName());
		// The event source must be an AWT component; its containing window becomes the dialog's
		// owner.
		Window window = UiUtilities.getWindowAncestor((java.awt.Component) e.getSource());
		UiDialog dialog = new UiDialog(window, uiImages, contentViewFactory.createDialogView(controller));
		dialog.setVisible(true);
	}
}
