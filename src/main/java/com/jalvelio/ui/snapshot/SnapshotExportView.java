/*
 * Builds and drives the body of the snapshot export dialog: an enable checkbox, a force-full
 * checkbox, a network path panel, and Backup now, OK and Cancel buttons. The constructor lays
 * these out, then load copies the server's SnapshotExportTransferModel into them. OK and Backup
 * now both lock the form, then save through the asynchronous request service. Saving validates the
 * panel, builds a new transfer model, has the server validate it, and stores it with a PUT.
 * Success posts SnapshotExportDialogDisposeEvent to close the dialog and, for Backup now, then
 * runs the backup action. Failure shows an error and unlocks the form.
 */
package com.jalvelio.ui.snapshot;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.credentials.CredentialsModel;
import com.jalvelio.dto.snapshot.SnapshotExportTransferModel;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.RestService;
import com.jalvelio.ui.UiUtilities;
import com.jalvelio.ui.credentials.CredentialsUiFactory;
import com.jalvelio.ui.filechooser.FileChooserFactory;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.main.BackupAction;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.rest.RestErrorInfoUtilities;
import com.jalvelio.validation.response.ErrorInfo;
import com.google.common.base.Strings;
import com.google.common.eventbus.EventBus;

import jakarta.annotation.Nullable;

import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.RestClientResponseException;

class SnapshotExportView {

	private static final Logger log = LoggerFactory.getLogger(SnapshotExportView.class);

	private final RestService restService;
	private final RestErrorInfoUtilities.Parser restErrorInfoParser;

	private final BackupAction backupAction;
	private final EventBus eventBus;
	private final JPanel content;
	private final JButton okButton;
	private final JCheckBox backupCheckBox;
	private final JCheckBox fullCheckBox;
	private final JButton backupNowButton;
	private final NetworkPathPanelView networkPathPanelView;
	private final StringResource strRes;
	/**
	 * Replaced on every save attempt before validation, so it holds the last attempted settings
	 * even when the server rejected them.
	 */
	private SnapshotExportTransferModel transferModel;
	private final AsyncRequestService requestService;

	SnapshotExportView(
		final BackupAction backupAction, final StringResource strRes,
		final UiStyles uiStyles,
		final UiImages uiImages, final EventBus eventBus,
		final FileChooserFactory fileChooserFactory,
		final RestService restService,
		final RestErrorInfoUtilities restErrorInfoUtilities,
		final AsyncRequestService requestService,
		final SnapshotExportTransferModel transferModel,
		final boolean networkShareSupported,
		final CredentialsUiFactory credentialsFactory
	) {
		this.restService = restService;
		this.strRes = strRes;
		this.backupAction = backupAction;
		this.eventBus = eventBus;
		this.restErrorInfoParser = restErrorInfoUtilities.parser();
		this.requestService = requestService;
		this.transferModel = transferModel;
		backupCheckBox = new JCheckBox(strRes.getString("ui.snapshot.next.backup.snapshot"));

		fullCheckBox = new JCheckBox(strRes.getString("ui.snapshot.force.a.full.backup"));
		backupNowButton = new JButton(strRes.getString("ui.snapshot.backup.now"));

		backupNowButton.addActionListener(this::onBackupNowExecuted);
		okButton = new JButton(strRes.getString("ui.ok"));
		okButton.addActionListener(e -> onOkExecuted());
		final JButton cancelButton = new JButton(strRes.getString("ui.cancel"));
		// charAt(0) takes the first character of the resource; an empty resource would throw
		// StringIndexOutOfBoundsException.
		cancelButton.setMnemonic(strRes.getString("ui.cancel.mnemonic").charAt(0));
		cancelButton.addActionListener(e -> onCancelExecuted());

		// The push gap before the third row keeps the button row at the bottom when the dialog
		// grows.
		content = new JPanel(new MigLayout("fill", "[fill]", "[][]push[]"));

		final JPanel center = new JPanel(new MigLayout("ins 0, fillx", "[fill]"));
		final JPanel bottom = new JPanel(new MigLayout("ins 0", "push[][][]"));

		networkPathPanelView = NetworkPathPanelView.thatKeepsAbsentCredentials(
			uiStyles,
			strRes,
			uiImages,
			fileChooserFactory,
			center.getBackground(),
			NetworkPathPanelView.staticUiModelBuilder().withLocalPathTitleResourceString("ui" +
				".network.credentials.snapshot.export.local.path").create(),
			NetworkPathPanelView.defaultStatusViewFactory(),
			networkShareSupported,
			credentialsFactory
		);

		// Toggling the main checkbox flushes the path panel's fields into its model and enables or
		// disables the dependent controls to match.
		backupCheckBox.addActionListener((e) -> updateModel(backupCheckBox.isSelected()));

		center.add(fullCheckBox, "hidemode 3, wrap");
		center.add(networkPathPanelView.getUI(), "wrap");

		bottom.add(backupNowButton, "skip");
		bottom.add(okButton, "");
		bottom.add(cancelButton, "");

		content.add(backupCheckBox, "wrap");
		content.add(center, "gapleft " + uiStyles.getOptionsCheckboxInset() + ", wrap");
		content.add(bottom, "gaptop 5");

		// Called last, once every component it fills exists.
		load();
	}

	private void load() {
		final NetworkPathPanelModel.Builder builder = new NetworkPathPanelModel.Builder();
		builder.path(transferModel.getPath());
		builder.isNetworkPath(transferModel.isNetworkPath());
		builder.isCredentialsEnabled(transferModel.isCredentialsEnabled());
		builder.credentials(transferModel.getCredentials().orElse(null));
		backupCheckBox.setSelected(transferModel.isEnabled());
		fullCheckBox.setSelected(transferModel.isForceFullEnabled());
		networkPathPanelView.load(false, builder.build());
		// Dependent controls start enabled only when export is enabled in the stored settings.
		enableComponents(backupCheckBox.isSelected());
	}

	private boolean save() {
		if (!validatePanel()) {
			return false;
		}

		final NetworkPathPanelModel panelModel = networkPathPanelView.getModel();

		// A blank or whitespace-only panel path keeps the previous path. For example, typing "   "
		// leaves transferModel.getPath() in place, while " share " is stored untrimmed.
		transferModel = new SnapshotExportTransferModel(
			backupCheckBox.isSelected(),
			Strings.nullToEmpty(panelModel.getPath()).trim().isEmpty() ? transferModel.getPath() : panelModel.getPath(),
			panelModel.isNetworkPath(),
			panelModel.isCredentialsEnabled(),
			panelModel.getCredentials(),
			fullCheckBox.isSelected()
		);
		// Short-circuit: the PUT is sent only after the validate endpoint accepts the model.
		return validateModel()
			&& saveSettings(transferModel);
	}

	private boolean saveSettings(SnapshotExportTransferModel transferModel) {
		try {
			restService.put("snapshot/export", transferModel);
		} catch (Exception io) {
			networkPathPanelView.setError(io.getMessage());
			return false;
		}
		return true;
	}

	private boolean validatePanel() {
		// With export disabled, the path fields are not checked at all.
		if (!backupCheckBox.isSelected()) {
			return true;
		}

		return networkPathPanelView.validatePanel();
	}

	private boolean validateModel() {
		if (transferModel == null) {
			return true;
		}

		try {
			restService.postForEntity("snapshot/export/validate", transferModel, String.class);
			return true;
		} catch (RestClientResponseException ex) {
			// A response whose body yields no ErrorInfo rethrows the original exception out of
			// save.
			final ErrorInfo errorInfo = restErrorInfoParser.parse(ex).orElseThrow(() -> ex);
			networkPathPanelView.setError(errorInfo.getDetail());
			return false;
		}
	}

	private void onBackupNowExecuted(ActionEvent e) {
		beforeValidate();
		log.debug("Backup now executed.");
		// The backup action receives the Backup now button's event and runs only after a
		// successful save.
		saveWorker(()->backupAction.actionPerformed(e));
	}

	private void onOkExecuted() {
		beforeValidate();
		log.debug("OK executed.");
		saveWorker(null);
	}

	/**
	 * save runs through the request service. A true result posts the dispose event and then runs
	 * actionOnSuccess if one is given. A false result only unlocks the form. A thrown exception is
	 * logged and shown as a generic error pointing to the logs.
	 */
	private void saveWorker(@Nullable final Runnable actionOnSuccess) {
		requestService.doRequestForObject(
			this::save,
			success -> {
				if (success) {
					eventBus.post(new SnapshotExportDialogDisposeEvent());
					if (actionOnSuccess != null) {
						actionOnSuccess.run();
					}
				} else {
					afterValidate();
				}
			},
			throwable -> {
				final String unexpectedErrorDuringSave = strRes.getString("ui" +
					".snapshot.export.error.could.not.save");
				log.error(unexpectedErrorDuringSave, throwable);
				networkPathPanelView.setError(strRes.format("ui.error.0.refer.to.logs",
					unexpectedErrorDuringSave));
				afterValidate();
			}
		);
	}

	private void onCancelExecuted() {
		log.debug("Close executed.");
		eventBus.post(new SnapshotExportDialogDisposeEvent());
	}

	private void enableComponents(final boolean enabled) {
		fullCheckBox.setEnabled(enabled);
		backupNowButton.setEnabled(enabled);
		networkPathPanelView.enableControls(enabled);
	}


	/**
	 * Saves the panel contents to its model and enables or disables the components.
	 */
	private void updateModel(final boolean enabled) {
		networkPathPanelView.saveContentsToPanelModel();
		enableComponents(enabled);
	}

	private void beforeValidate() {
		networkPathPanelView.resetError();
		networkPathPanelView.setBusy(true);
		final Window window = UiUtilities.getWindowAncestor(getUI());
		if (window != null) {
			window.pack();
		}
		// updateModel(false) flushes the typed path into the panel model before save reads
		// getModel, and disables the inputs while the request runs.
		updateModel(false);
		content.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	private void afterValidate() {
		enableComponents(true);
		content.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		networkPathPanelView.setBusy(false);
		final Window window = UiUtilities.getWindowAncestor(getUI());
		if (window != null) {
			window.pack();
		}
	}

	/**
	 * Passed to the dialog as its default button by SnapshotExportDialogContentView.
	 */
	JButton getDefaultButton() {
		return okButton;
	}

	JComponent getUI() {
		return content;
	}
}
