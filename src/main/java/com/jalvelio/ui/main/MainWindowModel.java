/*
 * Gathers in one interface the collaborators the main window needs: services, settings, actions,
 * views, the tool and menu bars, and a factory for each kind of progress controller.
 * MainWindowFactory passes the injected implementation to MainWindowImpl, so the window reaches
 * its dependencies through this one object rather than many constructor parameters. Adding a
 * dependency for the window means adding an accessor here, and every implementation must then
 * supply it. Accessor names mix two styles, plain names and a get prefix, and both are simple
 * lookups as far as this interface declares.
 */
package com.jalvelio.ui.main;

import com.jalvelio.common.StringResource;
import com.jalvelio.shared.web.WebServerAddressPersistence;
import com.jalvelio.ui.RestService;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.account.GuiPasswordContentViewFactory;
import com.jalvelio.ui.analysis.progress.AnalysisProgressControllerFactory;
import com.jalvelio.ui.app.UiAppArguments;
import com.jalvelio.ui.app.UiAppSettings;
import com.jalvelio.ui.app.UiAppSettingsPersistence;
import com.jalvelio.ui.app.UiDeveloperMode;
import com.jalvelio.ui.app.UiPersistenceNodeResolver;
import com.jalvelio.ui.archiving.ArchivingProgressControllerFactory;
import com.jalvelio.ui.backup.BackupModeUI;
import com.jalvelio.ui.backup.progress.BackupProgressControllerFactory;
import com.jalvelio.ui.backup.size.SizeAction;
import com.jalvelio.ui.download.CheckAndDownloadProgressControllerFactory;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.log.LogView;
import com.jalvelio.ui.model.UiBrand;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.progress.RestTaskProgressEventsController;
import com.jalvelio.ui.restore.RestorePanelFactory;
import com.jalvelio.ui.restore.RestoreSourcePreparationUiController;
import com.jalvelio.ui.restore.progress.RestoreProgressControllerFactory;
import com.jalvelio.ui.rollup.progress.RollupProgressControllerFactory;
import com.jalvelio.ui.selection.report.generator.progress.ReportGenerationProgressControllerFactory;
import com.jalvelio.ui.settings.AccountSetting;
import com.jalvelio.ui.settings.ConnectedUiSettings;
import com.jalvelio.ui.settings.UiPasswordSetting;
import com.jalvelio.ui.tasks.TasksController;
import com.jalvelio.ui.tasks.background.BackgroundTaskController;
import com.jalvelio.ui.update.UpdateCheckControllerFactory;
import com.jalvelio.ui.wizard.setup.SetupWizardAction;
import com.google.common.eventbus.EventBus;
import com.talrotro.telemetry.TelemetryOperations;

interface MainWindowModel {

	/**
	 * These are the only two members that return a primitive flag; every other member returns a
	 * collaborator object.
	 */
	boolean isAllowHideProgressDialog();
	boolean isRemoteUI();
	EventBus eventBus();
	SetupWizardAction setupWizardAction();
	UiBrand brand();
	BackupModeUI backupModeUI();
	StringResource strRes();
	RestService restService();
	UiImages uiImages();
	RestorePanelFactory restorePanelFactory();
	/**
	 * Returns ConnectedUiSettings, a different type from the UiAppSettings returned by
	 * uiAppSettings, so the two must not be confused.
	 */
	ConnectedUiSettings settings();
	SizeAction sizeAction();
	TasksController tasksController();
	BackgroundTaskController getBackgroundTaskController();
	RestTaskProgressEventsController taskProgressEventsController();
	BackupProgressControllerFactory backupProgressControllerFactory();
	RestoreProgressControllerFactory restoreProgressControllerFactory();
	RollupProgressControllerFactory rollupProgressControllerFactory();
	RestoreSourcePreparationUiController restoreSourcePreparationUiController();
	ArchivingProgressControllerFactory archivingProgressControllerFactory();
	UpdateCheckControllerFactory updateCheckControllerFactory();
	ReportGenerationProgressControllerFactory reportGenerationProgressControllerFactory();
	CheckAndDownloadProgressControllerFactory checkAndDownloadProgressControllerFactory();
	AnalysisProgressControllerFactory analysisProgressControllerFactory();
	UiPreconditions uiPreconditions();
	UiAppSettingsPersistence uiAppSettingsPersistence();
	UiAppArguments uiAppArguments();
	UiAppSettings uiAppSettings();
	BackupAction backupAction();
	UiStyles uiStyles();
	LogView logView();
	ToolBar toolBar();
	MenuBar menuBar();
	GuiPasswordContentViewFactory guiPasswordContentViewFactory();
	/**
	 * The name differs from its return type: the method returns the UiPasswordSetting object
	 * itself.
	 */
	UiPasswordSetting guiPasswordPromptSetting();
	WebServerAddressPersistence getWebServerAddressPersistence();
	AccountSetting getAccountSetting();
	UiPersistenceNodeResolver getPersistenceNodeResolver();
	UiDeveloperMode getDeveloperMode();
	TelemetryOperations getTelemetry();
}
