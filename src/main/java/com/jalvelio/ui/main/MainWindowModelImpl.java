/*
 * Gathers the main window's collaborators (controllers, progress controller factories, settings,
 * persistence helpers, views and telemetry) through Spring constructor injection and hands each
 * one back through an accessor, so main window code can reach all of them through a single
 * MainWindowModel. Every field is final and set once in the constructor. Almost every accessor
 * returns the stored instance unchanged, so repeated calls and different callers share the same
 * objects. Two values differ: allowHideProgressDialog is derived once from the remote service's
 * reported OS, and isRemoteUI asks RemoteUI afresh on each call. Nothing here needs a call order
 * beyond construction.
 */
package com.jalvelio.ui.main;

import com.jalvelio.common.StringResource;
import com.jalvelio.shared.web.WebServerAddressPersistence;
import com.jalvelio.ui.RemoteUI;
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
import com.jalvelio.ui.model.RemoteServiceModel;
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

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring creates this bean, and the class is package-private, so code outside this package can
 * reach it only through the MainWindowModel interface.
 */
@Component
/* default */ class MainWindowModelImpl implements MainWindowModel {

    /**
     * These factory fields are handed out as they are; each accessor returns the one injected
     * factory rather than building a new one.
     */
    private final UpdateCheckControllerFactory updateCheckControllerFactory;
    private final CheckAndDownloadProgressControllerFactory checkAndDownloadProgressControllerFactory;
    private final AnalysisProgressControllerFactory analysisProgressControllerFactory;
    private final BackgroundTaskController backgroundTaskController;
    /**
     * Fixed at construction from the remote service's OS info and never recomputed, so later
     * changes to that info are not seen here.
     */
    private final boolean allowHideProgressDialog;
    /**
     * The bus returned by eventBus(); MainWindowStarter registers its password prompt handler on
     * the bus it gets from its model, and handlers stay subscribed until they unregister
     * themselves.
     */
    private final EventBus eventBus;
    private final SetupWizardAction setupWizardAction;
    private final UiBrand brand;
    private final BackupModeUI backupModeUI;
    private final StringResource strRes;
    private final RestService restService;
    private final UiImages uiImages;
    private final UiStyles uiStyles;
    private final RestorePanelFactory restorePanelFactory;
    /**
     * Read together with uiPasswordSetting: MainWindowStarter passes this object to the setting's
     * getValue to decide whether a startup password prompt is needed.
     */
    private final ConnectedUiSettings settings;
    private final SizeAction sizeAction;
    private final UiPreconditions uiPreconditions;
    private final RestoreSourcePreparationUiController restoreSourcePreparationUiController;
    private final RollupProgressControllerFactory rollupProgressControllerFactory;
    private final RestoreProgressControllerFactory restoreProgressControllerFactory;
    private final BackupProgressControllerFactory backupProgressControllerFactory;
    private final ArchivingProgressControllerFactory archivingProgressControllerFactory;
    private final ReportGenerationProgressControllerFactory reportGenerationProgressControllerFactory;
    private final RestTaskProgressEventsController taskProgressEventsController;
    private final TasksController tasksController;
    private final UiAppArguments uiAppArguments;
    private final UiAppSettings uiAppSettings;
    private final BackupAction backupAction;
    private final MenuBar menuBar;
    private final ToolBar toolBar;
    private final LogView logView;
    private final UiAppSettingsPersistence uiAppSettingsPersistence;
    private final GuiPasswordContentViewFactory guiPasswordContentViewFactory;
    /**
     * Exposed under the name guiPasswordPromptSetting(), not by its field name.
     */
    private final UiPasswordSetting uiPasswordSetting;
    private final WebServerAddressPersistence webServerAddressPersistence;
    private final AccountSetting accountSetting;
    private final UiPersistenceNodeResolver persistenceNodeResolver;
    private final UiDeveloperMode developerMode;
    /**
     * Shared telemetry client; MainWindowStarter records its password challenge results through a
     * telemetry instance of this type.
     */
    private final TelemetryOperations telemetry;

    /**
     * Spring supplies every argument. The parameter order differs from the field order, so each
     * assignment below pairs by name. remoteServiceModel is used only to derive
     * allowHideProgressDialog and is not kept. Its getWebInfo().getOs() chain is dereferenced
     * immediately, so a null web info or OS makes bean creation fail with an exception.
     */
    @Autowired
    public MainWindowModelImpl(
        EventBus eventBus,
        SetupWizardAction setupWizardAction,
        UiBrand brand,
        BackupModeUI backupModeUI,
        StringResource strRes,
        RestService restService,
        UiImages uiImages,
        UiStyles uiStyles,
        RestorePanelFactory restorePanelFactory,
        ConnectedUiSettings settings,
        SizeAction sizeAction,
        UiPreconditions uiPreconditions,
        RestoreSourcePreparationUiController restoreSourcePreparationUiController,
        RollupProgressControllerFactory rollupProgressControllerFactory,
        RestoreProgressControllerFactory restoreProgressControllerFactory,
        BackupProgressControllerFactory backupProgressControllerFactory,
        ArchivingProgressControllerFactory archivingProgressControllerFactory,
        RestTaskProgressEventsController taskProgressEventsController,
        UpdateCheckControllerFactory updateCheckControllerFactory,
        ReportGenerationProgressControllerFactory reportGenerationProgressControllerFactory,
        CheckAndDownloadProgressControllerFactory checkAndDownloadProgressControllerFactory,
        AnalysisProgressControllerFactory analysisProgressControllerFactory,
        TasksController tasksController,
        BackgroundTaskController backgroundTaskController,
        UiAppArguments uiAppArguments,
        UiAppSettings uiAppSettings,
        BackupAction backupAction,
        MenuBar menuBar,
        ToolBar toolBar,
        LogView logView,
        UiAppSettingsPersistence uiAppSettingsPersistence,
        GuiPasswordContentViewFactory guiPasswordContentViewFactory,
        UiPasswordSetting uiPasswordSetting,
        WebServerAddressPersistence webServerAddressPersistence,
        RemoteServiceModel remoteServiceModel,
        AccountSetting accountSetting,
        UiPersistenceNodeResolver persistenceNodeResolver,
        UiDeveloperMode developerMode,
        TelemetryOperations telemetry) {

        this.updateCheckControllerFactory = updateCheckControllerFactory;
        this.checkAndDownloadProgressControllerFactory = checkAndDownloadProgressControllerFactory;
        this.analysisProgressControllerFactory = analysisProgressControllerFactory;
        this.backgroundTaskController = backgroundTaskController;
        // Evaluated once: when the reported OS says isWindows() is true, the flag is true; for any
        // other OS it is false and stays false for the life of the bean.
        this.allowHideProgressDialog = remoteServiceModel.getWebInfo().getOs().isWindows();

        this.eventBus = eventBus;
        this.setupWizardAction = setupWizardAction;
        this.brand = brand;
        this.backupModeUI = backupModeUI;
        this.strRes = strRes;
        this.restService = restService;
        this.uiImages = uiImages;
        this.uiStyles = uiStyles;
        this.restorePanelFactory = restorePanelFactory;
        this.settings = settings;
        this.sizeAction = sizeAction;
        this.uiPreconditions = uiPreconditions;
        this.restoreSourcePreparationUiController = restoreSourcePreparationUiController;
        this.rollupProgressControllerFactory = rollupProgressControllerFactory;
        this.restoreProgressControllerFactory = restoreProgressControllerFactory;
        this.backupProgressControllerFactory = backupProgressControllerFactory;
        this.archivingProgressControllerFactory = archivingProgressControllerFactory;
        this.reportGenerationProgressControllerFactory = reportGenerationProgressControllerFactory;
        this.taskProgressEventsController = taskProgressEventsController;

        this.tasksController = tasksController;
        this.uiAppArguments = uiAppArguments;
        this.uiAppSettings = uiAppSettings;
        this.backupAction = backupAction;

        this.menuBar = menuBar;
        this.toolBar = toolBar;

        this.logView = logView;

        this.uiAppSettingsPersistence = uiAppSettingsPersistence;
        this.guiPasswordContentViewFactory = guiPasswordContentViewFactory;

        this.uiPasswordSetting = uiPasswordSetting;
        this.webServerAddressPersistence = webServerAddressPersistence;
        this.accountSetting = accountSetting;
        this.persistenceNodeResolver = persistenceNodeResolver;
        this.developerMode = developerMode;
        this.telemetry = telemetry;
    }

    /**
     * Returns the cached flag, so it costs nothing per call but does not track later OS info.
     */
    @Override
    public boolean isAllowHideProgressDialog() {
        return allowHideProgressDialog;
    }

    /**
     * Not cached: each call asks the static RemoteUI state, so two calls can differ if that state
     * changes between them.
     */
    @Override
    public boolean isRemoteUI() {
        return RemoteUI.isRemoteUI();
    }

    @Override
    public UiAppArguments uiAppArguments() {
        return uiAppArguments;
    }

    @Override
    public UiAppSettings uiAppSettings() {
        return uiAppSettings;
    }

    /**
     * Always the same bus instance; posting to it reaches every handler registered through any
     * earlier call.
     */
    @Override
    public EventBus eventBus() {
        return eventBus;
    }

    @Override
    public SetupWizardAction setupWizardAction() {
        return setupWizardAction;
    }

    @Override
    public UiBrand brand() {
        return brand;
    }

    @Override
    public BackupModeUI backupModeUI() {
        return backupModeUI;
    }

    @Override
    public StringResource strRes() {
        return strRes;
    }

    @Override
    public RestService restService() {
        return restService;
    }

    @Override
    public UiImages uiImages() {
        return uiImages;
    }

    @Override
    public RestorePanelFactory restorePanelFactory() {
        return restorePanelFactory;
    }

    /**
     * The same ConnectedUiSettings instance is passed into UiPasswordSetting.getValue during
     * startup, so password prompt lookups and other callers share it.
     */
    @Override
    public ConnectedUiSettings settings() {
        return settings;
    }

    @Override
    public SizeAction sizeAction() {
        return sizeAction;
    }

    @Override
    public TasksController tasksController() {
        return tasksController;
    }

    /**
     * The background task controller, like the other controllers here, is one shared instance for
     * all callers of this model.
     */
    @Override
    public BackgroundTaskController getBackgroundTaskController() {
        return backgroundTaskController;
    }

    @Override
    public RestTaskProgressEventsController taskProgressEventsController() {
        return taskProgressEventsController;
    }

    /**
     * The progress controller factories from here down are returned exactly as injected; whatever
     * a factory keeps between create calls is therefore shared by every caller.
     */
    @Override
    public BackupProgressControllerFactory backupProgressControllerFactory() {
        return backupProgressControllerFactory;
    }

    @Override
    public RestoreProgressControllerFactory restoreProgressControllerFactory() {
        return restoreProgressControllerFactory;
    }

    @Override
    public ArchivingProgressControllerFactory archivingProgressControllerFactory() {
        return archivingProgressControllerFactory;
    }

    @Override
    public UpdateCheckControllerFactory updateCheckControllerFactory() {
        return updateCheckControllerFactory;
    }

    @Override
    public RollupProgressControllerFactory rollupProgressControllerFactory() {
        return rollupProgressControllerFactory;
    }

    @Override
    public RestoreSourcePreparationUiController restoreSourcePreparationUiController() {
        return restoreSourcePreparationUiController;
    }

    @Override
    public ReportGenerationProgressControllerFactory reportGenerationProgressControllerFactory() {
        return reportGenerationProgressControllerFactory;
    }

    @Override
    public CheckAndDownloadProgressControllerFactory checkAndDownloadProgressControllerFactory() {
        return checkAndDownloadProgressControllerFactory;
    }

    @Override
    public AnalysisProgressControllerFactory analysisProgressControllerFactory() {
        return analysisProgressControllerFactory;
    }

    /**
     * Returned unchanged; no checks run here, and callers decide when to consult these
     * preconditions.
     */
    @Override
    public UiPreconditions uiPreconditions() {
        return uiPreconditions;
    }

    /**
     * The settings persistence is a separate object from uiAppSettings; this model links neither
     * to the other.
     */
    @Override
    public UiAppSettingsPersistence uiAppSettingsPersistence() {
        return uiAppSettingsPersistence;
    }

    @Override
    public BackupAction backupAction() {
        return backupAction;
    }

    @Override
    public MenuBar menuBar() {
        return menuBar;
    }

    @Override
    public ToolBar toolBar() {
        return toolBar;
    }

    @Override
    public UiStyles uiStyles() {
        return uiStyles;
    }

    @Override
    public LogView logView() {
        return logView;
    }

    /**
     * MainWindowStarter calls create on this factory with a STARTUP event type and the brand name
     * to build the password dialog's content.
     */
    @Override
    public GuiPasswordContentViewFactory guiPasswordContentViewFactory() {
        return guiPasswordContentViewFactory;
    }

    /**
     * Returns the injected UiPasswordSetting; its value (for example 2) decides in
     * MainWindowStarter whether the password dialog is shown before the window is built.
     */
    @Override
    public UiPasswordSetting guiPasswordPromptSetting() {
        return uiPasswordSetting;
    }

    @Override
    public WebServerAddressPersistence getWebServerAddressPersistence() {
        return webServerAddressPersistence;
    }

    @Override
    public AccountSetting getAccountSetting() {
        return accountSetting;
    }

    /**
     * The resolver is handed out as injected; this class never calls it itself.
     */
    @Override
    public UiPersistenceNodeResolver getPersistenceNodeResolver() {
        return persistenceNodeResolver;
    }

    @Override
    public UiDeveloperMode getDeveloperMode() {
        return developerMode;
    }

    /**
     * Same client as the telemetry field; password challenge outcomes are tracked through a
     * TelemetryOperations like this one.
     */
    @Override
    public TelemetryOperations getTelemetry() {
        return telemetry;
    }
}
