/*
 * Runs the backup command. It records telemetry, then makes an async request that asks the REST
 * service whether the features are empty and reads the warn-when-empty setting. If both are true,
 * the user gets an empty-backup warning and no backup is queued. Otherwise a second async request
 * asks the metered-connection model whether a warning is due, and the backup is queued unless that
 * warning's dialog ends on a choice other than backup. A failure of the first request shows an
 * error dialog. A failure of the second request is logged, and the backup is queued anyway.
 */
package com.jalvelio.ui.main;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.MeteredConnectionDetectionUiService;
import com.jalvelio.ui.RestService;
import com.jalvelio.ui.UiUtilities;
import com.jalvelio.ui.backup.setup.BackupSetupController;
import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.options.models.MeteredConnectionsUiModel;
import com.jalvelio.ui.settings.UiBackupOverMeteredConnectionSetting;
import com.jalvelio.ui.settings.UiBackupWarnWhenEmptySetting;
import com.jalvelio.ui.settings.UiSettings;
import com.jalvelio.ui.telemetry.EventName;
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
public class BackupAction extends AbstractAction {

	private static final Logger LOGGER = LoggerFactory.getLogger(BackupAction.class);

	private final UiSettings settings;

	private final BackupSetupController backupSetupController;

	private final StringResource strRes;

	private final UiBackupWarnWhenEmptySetting uiBackupWarnWhenEmptySetting;

	private final AsyncRequestService requestService;

	private MeteredConnectionsUiModel meteredConnectionsUiModel;

	private final RestService restService;

	private final TelemetryOperations telemetry;

	@Autowired
	public BackupAction(UiImages uiImages, UiSettings settings, BackupSetupController backupSetupController,
			StringResource strRes, UiBackupWarnWhenEmptySetting uiBackupWarnWhenEmptySetting,
			AsyncRequestService requestService,
			UiBackupOverMeteredConnectionSetting uiBackupOverMeteredConnectionSetting,
			MeteredConnectionDetectionUiService meteredConnectionDetectionUiService,
			RestService restService, TelemetryOperations telemetry) {
		this.settings = settings;
		this.backupSetupController = backupSetupController;
		this.strRes = strRes;
		this.uiBackupWarnWhenEmptySetting = uiBackupWarnWhenEmptySetting;
		this.requestService = requestService;
		this.restService = restService;
		this.telemetry = telemetry;

		// This model is built here from the metered-connection setting, the UI settings and the
		// detection service, and the second request calls its showBackupWarning.
		this.meteredConnectionsUiModel = new MeteredConnectionsUiModel(
				uiBackupOverMeteredConnectionSetting,
				settings,
				meteredConnectionDetectionUiService);

		putValue(NAME, strRes.getString("ui.backup"));//$NON-NLS-1$
		// The mnemonic is the first character of the localized mnemonic string, stored as an int
		// key code.
		putValue(MNEMONIC_KEY, (int) strRes.getString("ui.backup.mnemonic").charAt(0));//$NON-NLS-1$
		putValue(SHORT_DESCRIPTION, strRes.getString("ui.backup.tooltip"));//$NON-NLS-1$
		putValue(LARGE_ICON_KEY, uiImages.getIcon(UiImage.BACKUP_TB));
	}

	@Override
	public void actionPerformed(final ActionEvent event) {
		telemetry.trackEvent(EventName.BACKUP.getName());

		// The supplier bundles the server's empty-features flag and the local warning setting into
		// one response. The second lambda handles that response and the third handles any failure.
		requestService.doRequestForObject(() -> new WarnBackupEmptyResponse(
						restService.getForObject("features/empty", Boolean.class),
						uiBackupWarnWhenEmptySetting.getValue(settings)
				),
				response -> {
					// The action is re-enabled as soon as the first request answers, before any
					// dialog or second request.
					setEnabled(true);
					if (response.shouldWarnUser()) {
						showEmptyBackupWarningDialog(event);
					} else {
						requestService.doRequestForObject(
								meteredConnectionsUiModel::showBackupWarning,
								result -> {
									// The backup is queued when no metered warning is due, or when
									// the dialog's returned index equals
									// MeteredConnectionOptions.BACKUP_ANYWAY.value. That value
									// must match the backup button's index, 0, in the dialog's
									// options array.
									if (!result || showMeteredConnectionWarningDialog(event) == MeteredConnectionOptions.BACKUP_ANYWAY.value) {
										backupSetupController.queueBackup();
									}
								},
								failure -> {
									// A failed metered-connection check does not block the backup:
									// only the message is logged before queueing.
									LOGGER.error(failure.getMessage());
									backupSetupController.queueBackup();
								}
						);
					}
				},
				t -> showErrorDialog(event, t)
		);
	}

	private int showMeteredConnectionWarningDialog(final ActionEvent event) {
		// The owner window is found by casting the event source to an AWT Component, so a source
		// that is not a Component throws ClassCastException.
		final Window window = UiUtilities.getWindowAncestor((java.awt.Component) event.getSource());
		// Returns the chosen button's index in the options array (0 for backup, 1 for cancel), or
		// JOptionPane.CLOSED_OPTION if the dialog is dismissed.
		return JOptionPane.showOptionDialog(
				window,
				strRes.getString("ui.backup.metered.connection.warning"),
				strRes.getString("ui.backup.warning"),
				JOptionPane.YES_NO_OPTION,
				JOptionPane.WARNING_MESSAGE,
				null,
				new String[]{strRes.getString("ui.backup.option.backup"), strRes.getString("ui.backup.option.cancel")},
				null
		);
	}

	private void showEmptyBackupWarningDialog(final ActionEvent event) {
		final Window window = UiUtilities.getWindowAncestor((java.awt.Component) event.getSource());
		JOptionPane.showMessageDialog(
				window,
				strRes.getString("ui.backup.empty"),
				strRes.getString("ui.backup.warning"),
				JOptionPane.WARNING_MESSAGE
		);
	}

	private void showErrorDialog(final ActionEvent event, final Throwable throwable) {
		final Window window = UiUtilities.getWindowAncestor((java.awt.Component) event.getSource());
		JOptionPane.showMessageDialog(
				window,
				throwable.getMessage(),
				strRes.getString("ui.backup.error"),
				JOptionPane.ERROR_MESSAGE
		);
		// The action is re-enabled only after the modal error dialog has been closed.
		setEnabled(true);
	}

	/**
	 * Pairs the server's empty-features flag with the warn-when-empty setting. shouldWarnUser is
	 * true only when both are true, so for example (true, false) gives no warning.
	 */
	private static final class WarnBackupEmptyResponse {

		private final boolean isFeaturesEmpty;
		private final boolean isWarnBackupEmptySettingEnabled;

		WarnBackupEmptyResponse(final boolean isFeaturesEmpty, final boolean isWarnBackupEmptySettingEnabled) {
			this.isFeaturesEmpty = isFeaturesEmpty;
			this.isWarnBackupEmptySettingEnabled = isWarnBackupEmptySettingEnabled;
		}

		boolean shouldWarnUser() {
			return isFeaturesEmpty && isWarnBackupEmptySettingEnabled;
		}
	}
}
