/*
 * Opens the snapshot export dialog when a component fires an action. Each action records a
 * telemetry page view and hands the event to a fresh SnapshotViewLoader. The loader disables a
 * menu item source and asynchronously fetches two things from the REST service: whether network
 * shares are supported, and the current export settings. It then builds SnapshotExportView, wraps
 * it in SnapshotExportDialogContentView and shows it in a UiDialog. A load failure is logged and
 * reported in an error message box. The menu item is re-enabled after either outcome, so a menu
 * item source cannot start a second load while one is pending.
 */
package com.jalvelio.ui.snapshot;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.snapshot.SnapshotExportTransferModel;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.RestService;
import com.jalvelio.ui.UiUtilities;
import com.jalvelio.ui.credentials.CredentialsUiFactory;
import com.jalvelio.ui.dialog.UiDialog;
import com.jalvelio.ui.filechooser.FileChooserFactory;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.main.BackupAction;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.rest.RestErrorInfoUtilities;
import com.jalvelio.ui.telemetry.EventName;
import com.google.common.eventbus.EventBus;
import com.talrotro.telemetry.TelemetryOperations;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SnapshotExportAction implements ActionListener {

	private static final Logger LOGGER = LoggerFactory.getLogger(SnapshotExportAction.class);
	private RestService restService;

	private final BackupAction backupAction;
	private final UiStyles uiStyles;
	private final StringResource strRes;
	private final UiImages uiImages;
	private final EventBus eventBus;
	private final FileChooserFactory fileChooserFactory;
	private final RestErrorInfoUtilities restErrorInfoUtilities;
	private final AsyncRequestService requestService;
	private final CredentialsUiFactory credentialsFactory;
	private final TelemetryOperations telemetry;

	@Autowired
	SnapshotExportAction(
		final BackupAction backupAction, final UiStyles uiStyles,
		final StringResource strRes,
		final UiImages uiImages, final EventBus eventBus,
		final FileChooserFactory fileChooserFactory,
		final RestService restService,
		final RestErrorInfoUtilities restErrorInfoUtilities,
		final AsyncRequestService requestService,
		final CredentialsUiFactory credentialsFactory,
		final TelemetryOperations telemetry
	) {
		this.backupAction = backupAction;
		this.uiStyles = uiStyles;
		this.strRes = strRes;
		this.uiImages = uiImages;
		this.eventBus = eventBus;
		this.fileChooserFactory = fileChooserFactory;
		this.restService = restService;
		this.restErrorInfoUtilities = restErrorInfoUtilities;
		this.requestService = requestService;
		this.credentialsFactory = credentialsFactory;
		this.telemetry = telemetry;
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		telemetry.trackPageView(EventName.SNAPSHOT_EXPORT.getName());
		new SnapshotViewLoader(requestService, e).loadView();
	}

	/**
	 * Carries one action event through the load-and-show sequence; a new instance is made per
	 * action.
	 */
	private final class SnapshotViewLoader {

		private final AsyncRequestService requestService;
		private final ActionEvent event;

		SnapshotViewLoader(final AsyncRequestService requestService, final ActionEvent event) {
			this.requestService = requestService;
			this.event = event;
		}

		void loadView() {
			setActionEnabled(false);
			// Resolved before the request starts, so both callbacks parent their windows on the
			// component that fired the action.
			final Window windowAncestor = UiUtilities.getWindowAncestor((java.awt.Component)event.getSource());
			requestService.doRequestForObject(
				this::loadViewData,
				(data) -> {
					showView(windowAncestor, data);
					// If the dialog runs modally, setVisible returns only once it closes, so the
					// menu item stays disabled while the dialog is open.
					setActionEnabled(true);
				},
				t -> {
					LOGGER.error(strRes.getString("ui.snapshot.could.not.load.export.model"), t);
					JOptionPane.showMessageDialog(
						windowAncestor,
						strRes.getString("ui.snapshot.could.not.load.export.model"),
						strRes.getString("ui.error"),
						JOptionPane.ERROR_MESSAGE
					);
					setActionEnabled(true);
				}
			);
		}

		private ViewData loadViewData() {
			// Two sequential GETs: if the first throws, the export model is not fetched, and if
			// either throws, no ViewData is built.
			final boolean isNetworkShareSupported = restService.getForObject("snapshot/networkShareSupported", boolean.class);
			final SnapshotExportTransferModel transferModel = restService.getForObject("snapshot/export",
				SnapshotExportTransferModel.class);
			return new ViewData(transferModel, isNetworkShareSupported);
		}

		private void showView(final Window windowAncestor, final ViewData data) {
			final SnapshotExportView snapshotExportView = new SnapshotExportView(
				backupAction,
				strRes,
				uiStyles,
				uiImages,
				eventBus,
				fileChooserFactory,
				restService,
				restErrorInfoUtilities,
				requestService,
				data.transferModel,
				data.isNetworkShareSupported,
				credentialsFactory
			);
			final SnapshotExportDialogContentView contentView = new SnapshotExportDialogContentView(strRes,
				snapshotExportView, eventBus);
			final UiDialog snapshotDialog = new UiDialog(windowAncestor, uiImages, contentView);
			snapshotDialog.setVisible(true);
		}

		/**
		 * Only menu item sources are toggled; buttons or other components keep their state.
		 */
		private void setActionEnabled(final boolean enabled) {
			final Object src = event.getSource();
			if (src instanceof JMenuItem) {
				((JMenuItem)src).setEnabled(enabled);
			}
		}

		/**
		 * Pairs both GET results so they pass through the single result of the asynchronous
		 * request.
		 */
		private final class ViewData {

			private final SnapshotExportTransferModel transferModel;
			private final boolean isNetworkShareSupported;

			ViewData(
				final SnapshotExportTransferModel transferModel,
				final boolean isNetworkShareSupported
			) {
				this.transferModel = transferModel;
				this.isNetworkShareSupported = isNetworkShareSupported;
			}
		}
	}
}
