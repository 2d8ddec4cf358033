/*
 * Dialog body with one masked field for an encryption key. Verify hands the key to the controller
 * and shows a loading state, and the controller later calls `setSuccess`, `setFailure` or
 * `setError` to replace the status icon and text. Close posts `CancelCheckKeyEvent` for the
 * wrapping content view to handle. The view attaches itself to the controller at the end of its
 * constructor.
 */
package com.jalvelio.ui.account;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.PasswordFactory;
import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.images.UiImages;
import com.google.common.eventbus.EventBus;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import net.miginfocom.swing.MigLayout;

class CheckEncryptionKeyView {

	private final StringResource stringResource;
	private final CheckEncryptionKeyController controller;
	private final EventBus eventBus;
	private final UiImages uiImages;
	private final JPanel content;
	private final JLabel statusLabel;
	private final JPasswordField passwordField;
	private final JButton okButton;
	private final JButton cancelButton;

	CheckEncryptionKeyView(
		CheckEncryptionKeyController controller,
		StringResource stringResource,
		PasswordFactory passwordFactory,
		EventBus eventBus,
		UiImages uiImages
	) {
		this.stringResource = stringResource;
		this.controller = controller;
		this.eventBus = eventBus;
		this.uiImages = uiImages;
		content = new JPanel(new MigLayout("flowy, fillx, ins 10, filly"));

		okButton = createOkButton();
		cancelButton = createCancelButton();
		OkCancelPanel okCancelPanel = new OkCancelPanel(okButton, cancelButton);
		JPanel inputPanel = createDataPane();
		statusLabel = new JLabel();
		inputPanel.add(new JLabel(stringResource.getString("ui.encryption.key.checker.field.label")), "pushy");
		passwordField = passwordFactory.createPasswordField();
		inputPanel.add(passwordField, "growx, wrap, sgy 1");
		// The status label sits under the field in the second column, skipping the label cell. It
		// shares size group 1 with the field row, so both rows have matching heights.
		inputPanel.add(statusLabel, "pushy, skip, align left, sgy 1");
		content.add(inputPanel);
		okCancelPanel.addTo(content, "growx, hidemode 3, growy");

		KeyListener listener = new KeyAdapter() {
			@Override public void keyReleased(KeyEvent e) {
				// Verify is enabled only while the field is non-empty, checked on each key
				// release.
				okCancelPanel.setOkEnabled(passwordField.getPassword().length > 0);
			}
		};
		passwordField.addKeyListener(listener);
		// Attached last, after every widget exists, so controller callbacks find the status label
		// and field built.
		controller.attach(this);
	}

	JPanel getUI() {
		return content;
	}

	private JButton createCancelButton() {
		JButton cancelButton = new JButton(stringResource.getString("ui.encryption.key.checker.close.button"));
		cancelButton.addActionListener(e -> close());
		cancelButton.setEnabled(true);
		return cancelButton;
	}

	private JButton createOkButton() {
		JButton okButton = new JButton(stringResource.getString("ui.encryption.key.checker.verify.button"));
		okButton.addActionListener(e -> verify());
		okButton.setEnabled(false);
		return okButton;
	}

	private JPanel createDataPane() {
		JPanel pane = new JPanel(new MigLayout("", "[sg]30[140pt]"));
		pane.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createTitledBorder(" " + stringResource.getString("ui.encryption.key.checker.pane.title") + " "),
			BorderFactory.createEmptyBorder(3, 3, 3, 3)
		));
		return pane;
	}

	String getTitle() {
		return stringResource.getString("ui.encryption.key.chacker.dialog.title");
	}

	JButton getDefaultButton() {
		return okButton;
	}

	private void close() {
		eventBus.post(new CancelCheckKeyEvent());
	}

	/**
	 * The `char[]` is copied into a `String` for the request. `setBusy` then shows the loading
	 * state until a controller callback replaces it.
	 */
	void verify() {
		controller.checkEncryptionKey(new String(passwordField.getPassword()));
		setBusy();
	}

	void setBusy() {
		statusLabel.setIcon(uiImages.getIcon(UiImage.LOADING));
		statusLabel.setText(stringResource.getString("ui.encryption.key.checker.verifying"));
	}

	void setSuccess() {
		statusLabel.setIcon(uiImages.getIcon(UiImage.PASS_16));
		statusLabel.setText(stringResource.getString("ui.encryption.key.checker.verified"));
		// After success, focus moves to the close button.
		cancelButton.requestFocus();
	}

	void setFailure() {
		statusLabel.setIcon(uiImages.getIcon(UiImage.FAIL_16));
		statusLabel.setText(stringResource.getString("ui.encryption.key.checker.incorrect.key"));
		// After a wrong key, focus returns to the field with its text selected, so typing replaces
		// it.
		passwordField.requestFocus();
		passwordField.selectAll();
	}

	/**
	 * Unlike `setFailure`, an error leaves focus and the field's text as they are.
	 */
	void setError() {
		statusLabel.setIcon(uiImages.getIcon(UiImage.FAIL_16));
		statusLabel.setText(stringResource.getString("ui.encryption.key.checker.error"));
	}

}
