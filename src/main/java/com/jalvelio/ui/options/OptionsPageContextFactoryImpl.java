/*
 * Builds everything one options context needs. It turns the given telemetry handle into a
 * TelemetryTracker, opens a single settings transaction, and constructs a fresh set of page UI
 * models wired to the injected services. It then bundles those models with the injected factories,
 * settings and resources into an OptionsPageContext. The factory keeps only its
 * constructor-injected collaborators, so each createContext call yields independent models and a
 * new transaction. Several models share that one transaction and that one tracker, and the email
 * model is handed the local-copy model, so the local-copy model must exist first.
 */
package com.jalvelio.ui.options;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.format.ByteSizeFormatter;
import com.jalvelio.mapper.throttle.ThrottleScheduleMapper;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.MeteredConnectionDetectionUiService;
import com.jalvelio.ui.RestService;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.account.AccountInfoPanelFactory;
import com.jalvelio.ui.account.ChangePasswordFlow;
import com.jalvelio.ui.app.UiDeveloperMode;
import com.jalvelio.ui.archiving.ArchivingUiService;
import com.jalvelio.ui.credentials.CredentialsUiFactory;
import com.jalvelio.ui.filechooser.FileChooserFactory;
import com.jalvelio.ui.folders.ChangeFileLocationEditor;
import com.jalvelio.ui.folders.WorkingFoldersModelFactory;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.insight.InsightUiService;
import com.jalvelio.ui.model.UiBrand;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.options.models.AccountUiModel;
import com.jalvelio.ui.options.models.AdvancedCommunicationsUiModel;
import com.jalvelio.ui.options.models.AdvancedPageUiModel;
import com.jalvelio.ui.options.models.ArchivingUiModel;
import com.jalvelio.ui.options.models.EmailUiModel;
import com.jalvelio.ui.options.models.ExclusionsUiModel;
import com.jalvelio.ui.options.models.InsightUiModel;
import com.jalvelio.ui.options.models.LocalCopyUiModel;
import com.jalvelio.ui.options.models.LoggingUIModel;
import com.jalvelio.ui.options.models.MeteredConnectionsUiModel;
import com.jalvelio.ui.options.models.RemoteAccessUiModel;
import com.jalvelio.ui.options.models.ScriptUiModel;
import com.jalvelio.ui.options.pages.BackupScheduleUiModel;
import com.jalvelio.ui.options.pages.FeatureStatusService;
import com.jalvelio.ui.options.pages.remote.RemoteAccessPasswordContentViewFactory;
import com.jalvelio.ui.progress.GenericTaskProgressView;
import com.jalvelio.ui.proxy.UiProxyModelRestEndPoint;
import com.jalvelio.ui.proxy.UiProxyModelValidator;
import com.jalvelio.ui.rest.RestErrorInfoUtilities;
import com.jalvelio.ui.schedule.UiScheduleEditorFactory;
import com.jalvelio.ui.settings.AccountSetting;
import com.jalvelio.ui.settings.ConnectedUiSettings;
import com.jalvelio.ui.settings.SchedulerActiveSetting;
import com.jalvelio.ui.settings.SchedulerTimeSetting;
import com.jalvelio.ui.settings.UiBackupOverMeteredConnectionSetting;
import com.jalvelio.ui.settings.UiConnectionTransferLimitEnabledSetting;
import com.jalvelio.ui.settings.UiConnectionTransferLimitSetting;
import com.jalvelio.ui.settings.UiEmailNotificationTlsVersionSetting;
import com.jalvelio.ui.settings.UiInstantDataServiceInstallFSRBackupSetting;
import com.jalvelio.ui.settings.UiPasswordSetting;
import com.jalvelio.ui.settings.UiRemoteAccessConfigurationDisabledSetting;
import com.jalvelio.ui.settings.UiRemoteTunnelAccessDisabledSetting;
import com.jalvelio.ui.settings.UiRemoteTunnelDiscoveryDisabledSetting;
import com.jalvelio.ui.settings.UiSettingsTransaction;
import com.jalvelio.ui.settings.UiVssEnabledSetting;
import com.jalvelio.ui.settings.UiVssProviderIdSetting;
import com.jalvelio.ui.throttle.UiThrottleModel;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Maps;
import com.google.common.eventbus.EventBus;
import com.talrotro.telemetry.TelemetryOperations;

import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
class OptionsPageContextFactoryImpl implements OptionsPageContextFactory {

    /**
     * Used only inside the tracker lambda built by createContext, to record at info level that a
     * telemetry event could not be sent.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(OptionsPageContextFactoryImpl.class);

    private final StringResource strRes;
    private final AsyncRequestService asyncRequestService;
    /**
     * Serializes each changed model to a JSON string for the telemetry event properties; it is
     * also passed to the advanced page model.
     */
    private final ObjectMapper objectMapper;
    /**
     * Queried once per createContext call; the resulting status is a value handed to the advanced
     * page model, not re-read later by this class.
     */
    private final FeatureStatusService featureStatusService;
    /**
     * Source of the per-context transaction via beginTransaction, and also passed directly to the
     * advanced page and backup schedule models.
     */
    private final ConnectedUiSettings settings;
    private final UiStyles uiStyles;
    private final EventBus eventBus;
    private final AccountInfoPanelFactory accountInfoPanelFactory;
    private final ChangePasswordFlow changePasswordFlow;
    private final UiImages uiImages;
    private final ChangeFileLocationEditor changeFileLocationEditor;
    private final WorkingFoldersModelFactory workingFoldersModelFactory;
    private final RestErrorInfoUtilities restErrorInfoUtilities;
    private final UiConnectionTransferLimitEnabledSetting uiConnectionTransferLimitEnabledSetting;
    private final UiConnectionTransferLimitSetting uiConnectionTransferLimitSetting;
    private final ThrottleScheduleMapper throttleScheduleMapper;
    private final UiProxyModelRestEndPoint uiProxyModelRestEndPoint;
    private final UiProxyModelValidator uiProxyModelValidator;
    private final FileChooserFactory fileChooserFactory;
    private final UiScheduleEditorFactory scheduleEditorFactory;
    private final SchedulerTimeSetting schedulerTimeSetting;
    private final SchedulerActiveSetting schedulerActiveSetting;
    private final UiVssEnabledSetting uiVssEnabledSetting;
    private final UiVssProviderIdSetting uiVssProviderIdSetting;
    /**
     * Chosen by the bean name LogDeletionProgressControllerAttacher and forwarded untouched into
     * every context.
     */
    private final GenericTaskProgressView.ControllerAttacher<Integer> logDeletionProgressControllerAttacher;
    /**
     * Chosen by the bean name RetrieveSettingsControllerAttacher and forwarded untouched into
     * every context.
     */
    private final GenericTaskProgressView.ControllerAttacher<Void> retrieveSettingsProgressControllerAttacher;
    private final UiBrand uiBrand;
    private final UiPasswordSetting uiPasswordSetting;
    private final ArchivingUiService archivingUiService;
    private final InsightUiService insightUiService;
    private final RemoteAccessPasswordContentViewFactory remoteAccessPasswordContentViewFactory;
    private final UiPreconditions uiPreconditions;
    private final AccountSetting accountSetting;
    private final ByteSizeFormatter byteSizeFormatter;
    private final CredentialsUiFactory credentialsFactory;
    private final UiDeveloperMode uiDeveloperMode;
    private final UiBackupOverMeteredConnectionSetting checkMeteredConnectionsSetting;
    private final MeteredConnectionDetectionUiService meteredConnectionDetectionUiService;
    private final UiRemoteAccessConfigurationDisabledSetting uiRemoteAccessConfigurationDisabledSetting;
    private final UiRemoteTunnelAccessDisabledSetting uiRemoteTunnelAccessDisabledSetting;
    /**
     * Shared by two models, the remote access model and the insight model, so both see the same
     * setting object.
     */
    private final UiRemoteTunnelDiscoveryDisabledSetting uiRemoteTunnelDiscoveryDisabledSetting;
    private final RestService restService;
    private final UiInstantDataServiceInstallFSRBackupSetting uiInstantDataServiceInstallFSRBackupSetting;
    private final UiEmailNotificationTlsVersionSetting uiEmailNotificationTlsVersionSetting;

    @Autowired
    public OptionsPageContextFactoryImpl(
        final StringResource strRes,
        final RestService restService,
        final AsyncRequestService asyncRequestService,
        final ObjectMapper objectMapper,
        final FeatureStatusService featureStatusService,
        final ConnectedUiSettings settings,
        final AccountInfoPanelFactory accountInfoPanelFactory,
        final ChangePasswordFlow changePasswordFlow,
        final UiImages uiImages,
        final ChangeFileLocationEditor changeFileLocationEditor,
        final WorkingFoldersModelFactory workingFoldersModelFactory,
        final UiStyles uiStyles,
        final EventBus eventBus,
        final RestErrorInfoUtilities restErrorInfoUtilities,
        final UiConnectionTransferLimitEnabledSetting uiConnectionTransferLimitEnabledSetting,
        final UiConnectionTransferLimitSetting uiConnectionTransferLimitSetting,
        final ThrottleScheduleMapper throttleScheduleMapper,
        final FileChooserFactory fileChooserFactory,
        final UiProxyModelRestEndPoint uiProxyModelRestEndPoint,
        final UiProxyModelValidator uiProxyModelValidator,
        final UiScheduleEditorFactory scheduleEditorFactory,
        final SchedulerTimeSetting schedulerTimeSetting,
        final SchedulerActiveSetting schedulerActiveSetting,
        final UiVssEnabledSetting uiVssEnabledSetting,
        final UiVssProviderIdSetting uiVssProviderIdSetting,
        @Qualifier("LogDeletionProgressControllerAttacher") final GenericTaskProgressView.ControllerAttacher<Integer> logDeletionProgressControllerAttacher,
        @Qualifier("RetrieveSettingsControllerAttacher") final GenericTaskProgressView.ControllerAttacher<Void> retrieveSettingsProgressControllerAttacher,
        final UiBrand uiBrand,
        final UiPasswordSetting uiPasswordSetting,
        final ArchivingUiService archivingUiService,
        final InsightUiService insightUiService,
        final RemoteAccessPasswordContentViewFactory remoteAccessPasswordContentViewFactory,
        final UiPreconditions uiPreconditions,
        final AccountSetting accountSetting,
        final ByteSizeFormatter byteSizeFormatter,
        final CredentialsUiFactory credentialsFactory,
        final UiDeveloperMode uiDeveloperMode,
        final UiBackupOverMeteredConnectionSetting checkMeteredConnectionsSetting,
        final MeteredConnectionDetectionUiService meteredConnectionDetectionUiService,
        final UiRemoteAccessConfigurationDisabledSetting uiRemoteAccessConfigurationDisabledSetting,
        final UiRemoteTunnelAccessDisabledSetting uiRemoteTunnelAccessDisabledSetting,
        final UiRemoteTunnelDiscoveryDisabledSetting uiRemoteTunnelDiscoveryDisabledSetting,
        final UiInstantDataServiceInstallFSRBackupSetting uiInstantDataServiceInstallFSRBackupSetting,
        final UiEmailNotificationTlsVersionSetting uiEmailNotificationTlsVersionSetting) {
        this.strRes = strRes;
        this.restService = restService;
        this.asyncRequestService = asyncRequestService;
        this.objectMapper = objectMapper;
        this.featureStatusService = featureStatusService;
        this.settings = settings;
        this.uiStyles = uiStyles;
        this.eventBus = eventBus;
        this.accountInfoPanelFactory = accountInfoPanelFactory;
        this.changePasswordFlow = changePasswordFlow;
        this.uiImages = uiImages;
        this.changeFileLocationEditor = changeFileLocationEditor;
        this.workingFoldersModelFactory = workingFoldersModelFactory;
        this.restErrorInfoUtilities = restErrorInfoUtilities;
        this.uiConnectionTransferLimitEnabledSetting = uiConnectionTransferLimitEnabledSetting;
        this.uiConnectionTransferLimitSetting = uiConnectionTransferLimitSetting;
        this.throttleScheduleMapper = throttleScheduleMapper;
        this.fileChooserFactory = fileChooserFactory;
        this.uiProxyModelRestEndPoint = uiProxyModelRestEndPoint;
        this.uiProxyModelValidator = uiProxyModelValidator;
        this.scheduleEditorFactory = scheduleEditorFactory;
        this.schedulerTimeSetting = schedulerTimeSetting;
        this.schedulerActiveSetting = schedulerActiveSetting;
        this.uiVssEnabledSetting = uiVssEnabledSetting;
        this.uiVssProviderIdSetting = uiVssProviderIdSetting;
        this.logDeletionProgressControllerAttacher = logDeletionProgressControllerAttacher;
        this.retrieveSettingsProgressControllerAttacher = retrieveSettingsProgressControllerAttacher;
        this.uiBrand = uiBrand;
        this.uiPasswordSetting = uiPasswordSetting;
        this.archivingUiService = archivingUiService;
        this.insightUiService = insightUiService;
        this.remoteAccessPasswordContentViewFactory = remoteAccessPasswordContentViewFactory;
        this.uiPreconditions = uiPreconditions;
        this.accountSetting = accountSetting;
        this.byteSizeFormatter = byteSizeFormatter;
        this.credentialsFactory = credentialsFactory;
        this.uiDeveloperMode = uiDeveloperMode;
        this.checkMeteredConnectionsSetting = checkMeteredConnectionsSetting;
        this.meteredConnectionDetectionUiService = meteredConnectionDetectionUiService;
        this.uiRemoteAccessConfigurationDisabledSetting = uiRemoteAccessConfigurationDisabledSetting;
        this.uiRemoteTunnelAccessDisabledSetting = uiRemoteTunnelAccessDisabledSetting;
        this.uiRemoteTunnelDiscoveryDisabledSetting = uiRemoteTunnelDiscoveryDisabledSetting;
        this.uiInstantDataServiceInstallFSRBackupSetting = uiInstantDataServiceInstallFSRBackupSetting;
        this.uiEmailNotificationTlsVersionSetting = uiEmailNotificationTlsVersionSetting;
    }

    /**
     * Each call returns a new context with its own transaction and models. The telemetry argument
     * is both captured by the tracker lambda and passed to beginTransaction, so it stays
     * referenced for as long as the context and its models live.
     */
    @Override
    public OptionsPageContext createContext(final TelemetryOperations telemetry) {
        // Sends one event per tracked change. For name "Email" the event is named "Options change:
        // Email", its first map holds the single key "model" with the model's JSON, and the second
        // map passed is empty.
        final TelemetryTracker telemetryTracker = (name, model) -> {
            try {
                final Map<String, String> map = Maps.newHashMap();
                map.put("model", objectMapper.writeValueAsString(model));
                telemetry.trackEvent(String.format("Options change: %s", name), map, Collections.emptyMap());
            } catch (Exception e) {
                LOGGER.info("could not track model change", e);
            }
        };
        // Opened once here; the same transaction object goes to the remote access, insight,
        // logging, throttle and metered connection models and into the context, so all of them
        // share it.
        final UiSettingsTransaction settingsTransaction = settings.beginTransaction(telemetry);
        // Built from the archiving service and the shared tracker; it gets no REST service or
        // transaction.
        final ArchivingUiModel archivingUiModel = new ArchivingUiModel(archivingUiService, telemetryTracker);
        // Like most models here, it pairs the REST service with the error helper and reports
        // through the shared tracker.
        final ExclusionsUiModel exclusionsUiModel = new ExclusionsUiModel(restService, restErrorInfoUtilities, telemetryTracker);
        // Read before the advanced page model is built because that model takes the status as a
        // constructor argument.
        final FeatureStatusService.FeatureStatus featureStatus = featureStatusService.getFeatureStatus();
        // Receives the whole settings object rather than the transaction, plus the VSS enabled
        // setting and the feature status read just above.
        final AdvancedPageUiModel advancedPageUiModel = new AdvancedPageUiModel(
            strRes, uiPreconditions, restService, restErrorInfoUtilities, uiVssEnabledSetting,
            settings, objectMapper, featureStatus, telemetryTracker);
        // Created ahead of the email model, which takes it as a constructor argument; moving this
        // line below that one would not compile.
        final LocalCopyUiModel localCopyUiModel = new LocalCopyUiModel(restService, restErrorInfoUtilities, telemetryTracker);
        // Gets the shared transaction together with three remote access settings, one of which is
        // also handed to the insight model.
        final RemoteAccessUiModel remoteAccessUiModel = new RemoteAccessUiModel(restService, restErrorInfoUtilities, settingsTransaction,
                                                                                uiRemoteAccessConfigurationDisabledSetting,
                                                                                uiRemoteTunnelAccessDisabledSetting,
                                                                                uiRemoteTunnelDiscoveryDisabledSetting,
                                                                                telemetryTracker);
        // Shares the transaction and the tunnel discovery setting with the remote access model
        // above.
        final InsightUiModel insightUiModel = new InsightUiModel(settingsTransaction,
                                                                 uiRemoteTunnelDiscoveryDisabledSetting,
                                                                 insightUiService,
                                                                 telemetryTracker);
        // Works through the proxy endpoint and validator instead of the generic REST service.
        final AdvancedCommunicationsUiModel advancedCommunicationsUiModel =
            new AdvancedCommunicationsUiModel(uiProxyModelRestEndPoint, uiProxyModelValidator, telemetryTracker);
        // Depends on the local copy model built earlier, so the two must keep this creation order.
        final EmailUiModel emailUiModel = new EmailUiModel(restService, restErrorInfoUtilities, localCopyUiModel, telemetryTracker);
        // Takes the settings object directly, not the transaction, together with the scheduler
        // time and active settings.
        final BackupScheduleUiModel backupScheduleUiModel = new BackupScheduleUiModel(
                                            restService, restErrorInfoUtilities, settings, schedulerTimeSetting,
                                            schedulerActiveSetting, telemetryTracker);
        // Takes only the shared transaction; it is given neither the REST service nor the tracker.
        final LoggingUIModel loggingUIModel = new LoggingUIModel(settingsTransaction);
        // Needs just the REST service and the tracker; no error helper is passed to it.
        final ScriptUiModel scriptUiModel = new ScriptUiModel(restService, telemetryTracker);
        // Combines the transaction, both transfer limit settings and the schedule mapper, plus the
        // tracker.
        final UiThrottleModel uiThrottleModel = new UiThrottleModel(
                                            restService, settingsTransaction, uiConnectionTransferLimitEnabledSetting,
                                            uiConnectionTransferLimitSetting, throttleScheduleMapper, telemetryTracker);
        // Given no tracker; built from the REST service, the preconditions and the account
        // setting.
        final AccountUiModel accountUiModel = new AccountUiModel(restService, uiPreconditions, accountSetting);
        // Given the shared transaction and the detection service but no tracker.
        final MeteredConnectionsUiModel meteredConnectionsUiModel =
            new MeteredConnectionsUiModel(checkMeteredConnectionsSetting, settingsTransaction, meteredConnectionDetectionUiService);

        // Arguments are positional and must follow the OptionsPageContext constructor order
        // exactly; injected collaborators not used above, such as the factories, images, styles
        // and several settings, pass through unchanged.
        return new OptionsPageContext(strRes,
                                      uiPreconditions,
                                      restService,
                                      asyncRequestService,
                                      settingsTransaction,
                                      eventBus,
                                      archivingUiModel,
                                      exclusionsUiModel,
                                      advancedPageUiModel,
                                      localCopyUiModel,
                                      remoteAccessUiModel,
                                      insightUiModel,
                                      advancedCommunicationsUiModel,
                                      emailUiModel,
                                      backupScheduleUiModel,
                                      accountInfoPanelFactory,
                                      changePasswordFlow,
                                      uiImages,
                                      changeFileLocationEditor,
                                      workingFoldersModelFactory,
                                      logDeletionProgressControllerAttacher,
                                      retrieveSettingsProgressControllerAttacher,
                                      uiStyles,
                                      fileChooserFactory,
                                      scheduleEditorFactory,
                                      uiVssProviderIdSetting,
                                      uiBrand,
                                      uiPasswordSetting,
                                      remoteAccessPasswordContentViewFactory,
                                      loggingUIModel,
                                      scriptUiModel,
                                      uiThrottleModel,
                                      accountUiModel,
                                      byteSizeFormatter,
                                      credentialsFactory,
                                      uiDeveloperMode,
                                      meteredConnectionsUiModel,
                                      uiInstantDataServiceInstallFSRBackupSetting,
                                      uiEmailNotificationTlsVersionSetting);
    }

}
