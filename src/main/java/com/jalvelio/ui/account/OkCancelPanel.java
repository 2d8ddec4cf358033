/*
 * Lays out an OK and a Cancel button side by side for embedding in another container. It controls
 * the row's visibility and OK enabling, and offers the OK button as the dialog's default.
 */
package com.jalvelio.ui.account;

import com.jalvelio.ui.tasks.FailureLogViewerPanel;

import java.awt.Container;

import javax.swing.JButton;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

class OkCancelPanel implements FailureLogViewerPanel.OkCancelPanel {
	private final JPanel mainPanel;
	private final JButton okButton;
	private final JButton cancelButton;

	OkCancelPanel(JButton okButton, JButton cancelButton) {
		// The push gap right-aligns both columns, the shared size group gives the buttons equal
		// width, and the trailing 0 leaves no gap after the last column.
		this.mainPanel = new JPanel(new MigLayout("", "push[sg][sg]0"));
		this.okButton = okButton;
		this.cancelButton = cancelButton;

		doInitialLayout();
	}

	@Override
	public void addTo(Container component, String constraints) {
		component.add(mainPanel, constraints);
	}

	@Override
	public void setVisible(boolean visible) {
		this.mainPanel.setVisible(visible);
	}

	private void doInitialLayout() {
		this.mainPanel.add(okButton, "growx");
		this.mainPanel.add(cancelButton, "growx");
	}

	boolean isVisible() {
		return mainPanel.isVisible();
	}

	void setOkEnabled(boolean okEnabled) {
		okButton.setEnabled(okEnabled);
	}

	JButton getDefaultButton() {
		return okButton;
	}
}
