/*
 * Swing action that shows the size-calculation panel in a dialog and then posts an options-changed
 * event on the event bus. Telemetry is recorded on every invocation, even one that is then ignored
 * because the action is disabled. Any exception while building or showing the dialog is logged and
 * reported to the user in an error message box with a localized title.
 */
package com.jalvelio.ui.backup.size;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.OptionsChangedEvent;
import com.jalvelio.ui.UiUtilities;
import com.jalvelio.ui.dialog.UiDialog;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.telemetry.EventName;
import com.google.common.eventbus.EventBus;
import com.talrotro.telemetry.TelemetryOperations;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SizeAction extends AbstractAction {
	private static final Logger log = LoggerFactory.getLogger(SizeAction.class);
	private static final long serialVersionUID = 8959919826503459397L;

	private final EventBus eventBus;
	private final StringResource strRes;
	private final UiImages uiImages;
	private final SizeUiPanel view;
	private final TelemetryOperations telemetry;

	@Autowired
	SizeAction(EventBus eventBus, StringResource strRes, UiImages uiImages, SizeUiPanel view,
			TelemetryOperations telemetry) {
		super(strRes.getString("ui.backup.size"));
		this.eventBus = eventBus;
		this.strRes = strRes;
		this.uiImages = uiImages;
		this.view = view;
		this.telemetry = telemetry;
		// The key code is the first character of the localized mnemonic string.
		putValue(MNEMONIC_KEY, (int) strRes.getString("ui.menu.file.size.mnemonic").charAt(0));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		telemetry.trackEvent(EventName.SIZE.getName());
		// The event source must be an AWT component; its window owns both the dialog and any error
		// box.
		Window window = UiUtilities.getWindowAncestor((java.awt.Component)e.getSource());

		// Disabled actions return after telemetry has already been recorded.
		if (!isEnabled())
			return;

		try {
			UiDialog dialog = new UiDialog(window, uiImages, view);
			dialog.setVisible(true);

			// Posted once setVisible returns, which for a modal dialog is after it has closed.
			eventBus.post(OptionsChangedEvent.INSTANCE);
		} catch (Exception ex) {
			log.error("Error showing size dialog", ex);
			JOptionPane.showMessageDialog(window, ex.getMessage(), strRes.getString("ui.backup.size.error.title"), JOptionPane.ERROR_MESSAGE);
		}
	}
}
