/*
 * Builds the Swing form for adding or editing a network volume: a path field, a nested credentials
 * panel, offline-file and legacy-traversal check boxes, a busy indicator, an error label, and
 * cancel and commit buttons. A Look chooses the add or edit wording and whether the path can be
 * edited. Commit and cancel call the controller directly, while credential and check box changes
 * run applyRules, which asks the controller whether commit is allowed and gates the credentials
 * again. The controller drives the form back through the package-private setters, setBusy and
 * setBadPath, and attach resets the form before handing over the source.
 */
package com.jalvelio.ui.networks;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.ui.UiInfoPanel;
import com.jalvelio.ui.UiText;
import com.jalvelio.ui.credentials.CredentialsUiFactory;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.tt.TreeTableUiEntryWithDetail;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Optional;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.prompt.PromptSupport;

public abstract class NetworkVolumeUiView<T extends NetworkVolumeUiController> {
	/**
	 * Two backslashes, the start of a UNC path; inserted when the empty field gains focus.
	 */
	private static final String NETWORK_PREFIX = "\\\\";
	/**
	 * Shown only as a grey prompt while the field is empty, never as real text.
	 */
	private static final String NETWORK_PATH = "\\\\Server\\Share";
	protected final T controller;

	/**
	 * Strategy that separates add mode from edit mode.
	 */
	interface Look {
		boolean canEditPath();

		UiText busyText();

		UiText commitText();
	}

	static class AddLook implements Look {

		@Override
		public boolean canEditPath() {
			return true;
		}

		@Override
		public UiText busyText() {
			return UiText.resource("ui.add.network.volume.busy.add");
		}

		@Override
		public UiText commitText(){
			return UiText.resource("ui.add.network.volume.commit.button.add");
		}
	}

	/**
	 * Edit mode disables the path field, so the path comes only from setNetworkPath.
	 */
	static class EditLook implements Look {

		@Override
		public boolean canEditPath() {
			return false;
		}

		@Override
		public UiText busyText() {
			return UiText.resource("ui.add.network.volume.busy.edit");
		}

		@Override
		public UiText commitText(){
			return UiText.resource("ui.add.network.volume.commit.button.edit");
		}
	}

	protected final JPanel rootPanel;
	private final JTextField pathTextField;
	private final JCheckBox filesMarkedOfflineSkippedCheckBox;
	private final JCheckBox useLegacyTraversalCheckBox;
	private final UiInfoPanel busyPanel;
	private final JLabel errorLabel;
	private final JButton commitButton;
	protected JButton cancelButton;
	private final StringResource strRes;
	private final NetworkCredentialsPanelView networkCredentialsPanelView;

	NetworkVolumeUiView(final StringResource strRes, final UiStyles uiStyles, final UiImages uiImages,
			final T controller, final CredentialsUiFactory credentialsFactory, final Look look) {
		this.controller = controller;
		this.strRes = strRes;

		this.errorLabel = new JLabel();
		this.errorLabel.setForeground(uiStyles.getWarningForeground());
		this.errorLabel.setFont(uiStyles.getWarningFont());
		final JLabel pathLabel = new JLabel(strRes.getString("ui.add.network.volume.title"));
		this.pathTextField = new JTextField("", 32);
		this.pathTextField.setEnabled(look.canEditPath());
		PromptSupport.setPrompt(NETWORK_PATH, pathTextField);
		this.pathTextField.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(final FocusEvent e) {
				// Seeds the prefix so typing starts after the two backslashes.
				if (pathTextField.getText().trim().isEmpty()) {
					pathTextField.setText(NetworkVolumeUiView.NETWORK_PREFIX);
				}
			}

			@Override
			public void focusLost(final FocusEvent e) {
				// A field that holds only the prefix counts as empty: it is cleared so the prompt
				// shows again, and commit is turned off.
				if (pathTextField.getText().trim().isEmpty() || pathTextField.getText().equals(NETWORK_PREFIX)) {
					pathTextField.setText("");
					commitButton.setEnabled(false);
				}
			}
		});
		this.pathTextField.addKeyListener(new KeyAdapter() {
			@Override
			public void keyTyped(final KeyEvent e) {
				// Any keystroke hides an earlier error, such as one shown by setBadPath.
				errorLabel.setVisible(false);
			}
		});
		pathTextField.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(final DocumentEvent documentEvent) {
				// Inserts, removals and attribute changes all re-check the text, including changes
				// made through setText.
				changedUpdate(documentEvent);
			}

			@Override
			public void removeUpdate(final DocumentEvent documentEvent) {
				changedUpdate(documentEvent);
			}

			@Override
			public void changedUpdate(final DocumentEvent documentEvent) {
				final String text = pathTextField.getText();
				// The text needs more than the two prefix characters: "\\s" (3 chars, starts with
				// the prefix) enables commit, "\\" alone does not, and "server" without the prefix
				// does not.
				final boolean longEnough = text.length() > 2;
				final boolean startsWithPrefix = text.startsWith(NETWORK_PREFIX);
				// This quick check is later replaced whenever applyRules runs, which uses the
				// controller's isCommitEnabled instead.
				commitButton.setEnabled(longEnough && startsWithPrefix);
			}
		});

		this.busyPanel = new UiInfoPanel(strRes, uiImages);
		// The loading text is set once here; setBusy only toggles visibility.
		this.busyPanel.showLoading(look.busyText());
		this.busyPanel.setVisible(false);

		cancelButton = new JButton(strRes.getString("ui.add.network.volume.button.cancel"));
		cancelButton.addActionListener(e -> cancel());
		cancelButton.setEnabled(true);

		this.commitButton = new JButton(look.commitText().toText(strRes));
		commitButton.addActionListener(e -> this.controller.commit());
		commitButton.setEnabled(false); // enabled after valid path entered

		final JPanel panel = new JPanel(new MigLayout("ins 15, fillx"));
		panel.setBackground(Color.WHITE);
		panel.add(pathLabel, "gaptop 15");
		panel.add(pathTextField, "gapleft 4, gaptop 10, growx, push, wrap");

		this.networkCredentialsPanelView = new NetworkCredentialsPanelView(strRes, credentialsFactory);
		panel.add(networkCredentialsPanelView.getUI(), "skip, growx, gaptop 20, wrap");
		// Any change to authentication, username or password re-runs the commit and credential
		// rules.
		networkCredentialsPanelView.addAuthCheckBoxListener(e -> applyRules());
		networkCredentialsPanelView.addUsernamePropertyChangeListener(e -> applyRules());
		networkCredentialsPanelView.addPasswordPropertyChangeListener(e -> applyRules());

		filesMarkedOfflineSkippedCheckBox = new JCheckBox(
				strRes.format("ui.add.network.volume.offline.files"));
		filesMarkedOfflineSkippedCheckBox.setOpaque(false);
		filesMarkedOfflineSkippedCheckBox.addActionListener(e -> applyRules());
		panel.add(filesMarkedOfflineSkippedCheckBox, "skip, growx, gaptop 20, wrap");

		this.useLegacyTraversalCheckBox = new JCheckBox(
				strRes.getString("ui.add.network.volume.use.legacy.network.traversal"));
		useLegacyTraversalCheckBox.setOpaque(false);
		useLegacyTraversalCheckBox.addActionListener(e -> applyRules());
		panel.add(useLegacyTraversalCheckBox, "skip, growx, wrap");

		// With hidemode 2, the hidden busy and error rows shrink to zero size.
		panel.add(busyPanel.getUI(), "skip, hidemode 2, al right, span, wrap");
		panel.add(errorLabel, "hidemode 2, al right, span, wrap");

		panel.add(new JSeparator(), "gapbottom 5, grow, span, wrap");
		panel.add(cancelButton, "split 2, skip, al right, sg");
		panel.add(commitButton, "al right, sg, wrap");
		// Caps the inner panel width at 775 while leaving the height practically unbounded.
		panel.setMaximumSize(new Dimension(775, 10000));

		this.rootPanel = new JPanel(new MigLayout("ins 0, fillx", "[][]", "[][][][][]"));
		this.rootPanel.setBackground(Color.white);
		// Width constraint: minimum 0, preferred and maximum 600.
		this.rootPanel.add(panel, "wrap, width 0:600:600");
	}

	private void cancel() {
		this.controller.onCancel();
	}

	void setNetworkPath(final String path) {
		pathTextField.setText(path);
	}

	boolean isFilesMarkedOfflineSkipped() {
		return filesMarkedOfflineSkippedCheckBox.isSelected();
	}

	void setFilesMarkedOfflineSkipped(final boolean selected) {
		filesMarkedOfflineSkippedCheckBox.setSelected(selected);
	}

	boolean isUseLegacyTraversal() {
		return useLegacyTraversalCheckBox.isSelected();
	}

	void setUseLegacyTraversal(final boolean useLegacyTraversal) {
		useLegacyTraversalCheckBox.setSelected(useLegacyTraversal);
	}

	void hideError() {
		errorLabel.setVisible(false);
	}

	void setAuthCheckBox(final Boolean selected) {
		networkCredentialsPanelView.setAuthCheckBox(selected);
	}

	void setUsername(final String username) {
		networkCredentialsPanelView.setUsername(username);
	}

	void setPassword(final Optional<String> password) {
		networkCredentialsPanelView.setPassword(password);
	}

	/**
	 * Hiding the error when work starts keeps a stale message from sitting next to the busy
	 * indicator; applyRules then refreshes the commit state.
	 */
	void setBusy(final boolean busy) {
		if (busy) {
			errorLabel.setVisible(false);
		}
		busyPanel.setVisible(busy);
		applyRules();
	}

	/**
	 * Writing the path back fires the document listener, so commit enablement follows the restored
	 * text. The error stays until the next keystroke, hideError, reset or setBusy(true).
	 */
	void setBadPath(final String path, final UiText error) {
		pathTextField.setText(path);
		errorLabel.setVisible(true);
		errorLabel.setText(error.toText(strRes));
	}

	public JComponent getUI() {
		return this.rootPanel;
	}

	boolean isAuthenticated() {
		return networkCredentialsPanelView.isEnabled();
	}

	/**
	 * Trimmed, with an absent username returned as an empty string, which validate treats as
	 * missing.
	 */
	String getUsername() {
		return networkCredentialsPanelView.getUsername().map(String::trim).orElse("");
	}

	Optional<String> getPassword() {
		return networkCredentialsPanelView.getPassword();
	}

	/**
	 * Trimmed so surrounding spaces do not reach the controller; null text gives an empty string.
	 */
	String getPath() {
		final String text = pathTextField.getText();
		return text != null ? text.trim() : "";
	}

	public void attach(final TreePath sourcePath, final TreeTableUiEntryWithDetail source) {
		// Clearing first means the controller fills a blank form and no earlier entry or error
		// carries over.
		reset();
		controller.attach(sourcePath, source);
	}

	/**
	 * Commit is disabled explicitly as well as through the document listener that the path clear
	 * fires; credentials are cleared and the auth box is unselected.
	 */
	public void reset() {
		pathTextField.setText("");
		filesMarkedOfflineSkippedCheckBox.setSelected(false);
		useLegacyTraversalCheckBox.setSelected(false);
		commitButton.setEnabled(false);
		errorLabel.setVisible(false);
		networkCredentialsPanelView.reset();
	}

	/**
	 * Runs after every user change and busy toggle: commit follows controller.isCommitEnabled, and
	 * the credential fields follow the auth check box.
	 */
	private void applyRules() {
		this.commitButton.setEnabled(controller.isCommitEnabled());
		this.networkCredentialsPanelView.ruleAuth();
	}
}
