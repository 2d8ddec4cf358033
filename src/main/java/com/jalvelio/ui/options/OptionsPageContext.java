/*
 * Gathers the services, models and setting objects that the options pages need and turns them into
 * per-page OptionPanelFactory objects. A context holds one UiSettingsTransaction and one instance
 * of each page model. Every page builder and optionsModel work over those same instances, so state
 * held in them is shared across pages. advancedPage and isWindowsImageBackupPagePresent make
 * blocking REST calls after uiPreconditions.checkBackgroundThread, so they must run on a thread
 * that check accepts. The is...Present methods answer separately from the builders, leaving
 * callers to decide which pages to offer.
 */
package com.jalvelio.ui.options;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.format.ByteSizeFormatter;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.RestService;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.account.AccountInfoPanelFactory;
import com.jalvelio.ui.account.ChangePasswordFlow;
import com.jalvelio.ui.app.UiDeveloperMode;
import com.jalvelio.ui.credentials.CredentialsUiFactory;
import com.jalvelio.ui.filechooser.FileChooserFactory;
import com.jalvelio.ui.folders.ChangeFileLocationEditor;
import com.jalvelio.ui.folders.WorkingFoldersModelFactory;
import com.jalvelio.ui.images.UiImages;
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
import com.jalvelio.ui.options.models.OptionsUiModel;
import com.jalvelio.ui.options.models.RemoteAccessUiModel;
import com.jalvelio.ui.options.models.ScriptUiModel;
import com.jalvelio.ui.options.pages.AdvancedCommunicationsPage;
import com.jalvelio.ui.options.pages.ArchivingPage;
import com.jalvelio.ui.options.pages.BackupAccountPage;
import com.jalvelio.ui.options.pages.BackupSchedulePanel;
import com.jalvelio.ui.options.pages.BackupScheduleUiModel;
import com.jalvelio.ui.options.pages.ExclusionsPage;
import com.jalvelio.ui.options.pages.LoggingPage;
import com.jalvelio.ui.options.pages.PerformancePage;
import com.jalvelio.ui.options.pages.ScriptsPage;
import com.jalvelio.ui.options.pages.advanced.AdvancedPage;
import com.jalvelio.ui.options.pages.advanced.VolumeSnapshotUiFactory;
import com.jalvelio.ui.options.pages.email.EmailPage;
import com.jalvelio.ui.options.pages.insight.InsightPage;
import com.jalvelio.ui.options.pages.localcopy.LocalCopyPage;
import com.jalvelio.ui.options.pages.remote.RemoteAccessPage;
import com.jalvelio.ui.options.pages.remote.RemoteAccessPasswordContentViewFactory;
import com.jalvelio.ui.options.pages.wib.WindowsImageBackupPage;
import com.jalvelio.ui.progress.GenericTaskProgressView;
import com.jalvelio.ui.schedule.UiScheduleEditorFactory;
import com.jalvelio.ui.settings.UiEmailNotificationTlsVersionSetting;
import com.jalvelio.ui.settings.UiInstantDataServiceInstallFSRBackupSetting;
import com.jalvelio.ui.settings.UiPasswordSetting;
import com.jalvelio.ui.settings.UiSettingsTransaction;
import com.jalvelio.ui.settings.UiVssProviderIdSetting;
import com.jalvelio.ui.throttle.UiThrottleModel;
import com.jalvelio.ui.throttle.UiThrottlePage;
import com.google.common.eventbus.EventBus;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.RestClientException;

public class OptionsPageContext {
    /**
     * Used only to record REST failures in the two endpoint probes; their callers then see false.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(OptionsPageContext.class);
    private final StringResource strRes;
    private final UiPreconditions uiPreconditions;
    /**
     * Used synchronously by the two probe methods and handed to the Windows Image Backup and email
     * pages. The other pages get only asyncRequestService.
     */
    private final RestService restService;
    private final AsyncRequestService asyncRequestService;
    /**
     * The single settings transaction shared by every page built here. settings() returns this
     * same instance, not a copy.
     */
    private final UiSettingsTransaction settings;
    private final EventBus eventBus;
    private final ArchivingUiModel archivingModel;
    private final ExclusionsUiModel exclusionsModel;
    private final AdvancedPageUiModel advancedPageUiModel;
    private final LocalCopyUiModel localCopyUiModel;
    private final RemoteAccessUiModel remoteAccessUiModel;
    private final InsightUiModel insightUiModel;
    private final AdvancedCommunicationsUiModel advancedCommunicationsUiModel;
    private final EmailUiModel emailUiModel;
    private final BackupScheduleUiModel backupScheduleUiModel;
    private final AccountInfoPanelFactory accountInfoPanelFactory;
    private final ChangePasswordFlow changePasswordFlow;
    private final UiImages uiImages;
    private final ChangeFileLocationEditor changeFileLocationEditor;
    /**
     * changeFileLocationEditor is shared by the advanced, logging and local copy pages.
     * workingFoldersModelFactory is called again by each of those builders, with a callback
     * choosing which models to register.
     */
    private final WorkingFoldersModelFactory workingFoldersModelFactory;
    /**
     * Integer-typed attacher, passed only to the logging page.
     */
    private final GenericTaskProgressView.ControllerAttacher<Integer>
            logDeletionProgressControllerAttacher;
    /**
     * Void-typed attacher, passed only to the backup account page.
     */
    private final GenericTaskProgressView.ControllerAttacher<Void>
            retrieveSettingsProgressControllerAttacher;
    private final UiStyles uiStyles;
    private final UiScheduleEditorFactory scheduleEditorFactory;
    private final FileChooserFactory fileChooserFactory;
    private final UiVssProviderIdSetting uiVssProviderIdSetting;
    private final UiBrand uiBrand;
    private final UiPasswordSetting uiPasswordSetting;
    private final RemoteAccessPasswordContentViewFactory remoteAccessPasswordContentViewFactory;
    private final LoggingUIModel loggingUIModel;
    private final ScriptUiModel scriptUiModel;
    private final UiThrottleModel uiThrottleModel;
    private final AccountUiModel accountUiModel;
    private final ByteSizeFormatter byteSizeFormatter;
    private final CredentialsUiFactory credentialsFactory;
    private final UiDeveloperMode uiDeveloperMode;
    private final MeteredConnectionsUiModel meteredConnectionsUiModel;
    private final UiInstantDataServiceInstallFSRBackupSetting
            uiInstantDataServiceInstallFSRBackupSetting;
    private final UiEmailNotificationTlsVersionSetting uiEmailNotificationTlsVersionSetting;

    /**
     * Package-private, so contexts can only be constructed from inside this package. Arguments
     * bind purely by position. emailPageUiModel is stored in the emailUiModel field.
     * fileChooserFactory comes before scheduleEditorFactory here, although the fields are declared
     * the other way round, so callers must follow the parameter order, not the field order.
     * Nothing is validated: each reference is stored exactly as given.
     */
    OptionsPageContext(
            StringResource strRes,
            UiPreconditions uiPreconditions,
            RestService restService,
            AsyncRequestService asyncRequestService,
            UiSettingsTransaction settings,
            EventBus eventBus,
            ArchivingUiModel archivingModel,
            ExclusionsUiModel exclusionsModel,
            AdvancedPageUiModel advancedPageUiModel,
            LocalCopyUiModel localCopyUiModel,
            RemoteAccessUiModel remoteAccessUiModel,
            InsightUiModel insightUiModel,
            AdvancedCommunicationsUiModel advancedCommunicationsUiModel,
            EmailUiModel emailPageUiModel,
            BackupScheduleUiModel backupScheduleUiModel,
            AccountInfoPanelFactory accountInfoPanelFactory,
            ChangePasswordFlow changePasswordFlow,
            UiImages uiImages,
            ChangeFileLocationEditor changeFileLocationEditor,
            WorkingFoldersModelFactory workingFoldersModelFactory,
            GenericTaskProgressView.ControllerAttacher<Integer>
                    logDeletionProgressControllerAttacher,
            GenericTaskProgressView.ControllerAttacher<Void>
                    retrieveSettingsProgressControllerAttacher,
            UiStyles uiStyles,
            FileChooserFactory fileChooserFactory,
            UiScheduleEditorFactory scheduleEditorFactory,
            UiVssProviderIdSetting uiVssProviderIdSetting,
            UiBrand uiBrand,
            UiPasswordSetting uiPasswordSetting,
            RemoteAccessPasswordContentViewFactory remoteAccessPasswordContentViewFactory,
            LoggingUIModel loggingUIModel,
            ScriptUiModel scriptUiModel,
            UiThrottleModel uiThrottleModel,
            AccountUiModel accountUiModel,
            ByteSizeFormatter byteSizeFormatter,
            CredentialsUiFactory credentialsFactory,
            UiDeveloperMode uiDeveloperMode,
            MeteredConnectionsUiModel meteredConnectionsUiModel,
            UiInstantDataServiceInstallFSRBackupSetting
                    uiInstantDataServiceInstallFSRBackupSetting,
            UiEmailNotificationTlsVersionSetting uiEmailNotificationTlsVersionSetting) {
        this.strRes = strRes;
        this.uiPreconditions = uiPreconditions;
        this.restService = restService;
        this.asyncRequestService = asyncRequestService;
        this.settings = settings;
        this.eventBus = eventBus;
        this.archivingModel = archivingModel;
        this.exclusionsModel = exclusionsModel;
        this.advancedPageUiModel = advancedPageUiModel;
        this.localCopyUiModel = localCopyUiModel;
        this.remoteAccessUiModel = remoteAccessUiModel;
        this.insightUiModel = insightUiModel;
        this.backupScheduleUiModel = backupScheduleUiModel;
        this.advancedCommunicationsUiModel = advancedCommunicationsUiModel;
        this.emailUiModel = emailPageUiModel;
        this.accountInfoPanelFactory = accountInfoPanelFactory;
        this.changePasswordFlow = changePasswordFlow;
        this.uiImages = uiImages;
        this.changeFileLocationEditor = changeFileLocationEditor;
        this.workingFoldersModelFactory = workingFoldersModelFactory;
        this.logDeletionProgressControllerAttacher = logDeletionProgressControllerAttacher;
        this.retrieveSettingsProgressControllerAttacher = retrieveSettingsProgressControllerAttacher;
        this.uiStyles = uiStyles;
        this.fileChooserFactory = fileChooserFactory;
        this.scheduleEditorFactory = scheduleEditorFactory;
        this.uiVssProviderIdSetting = uiVssProviderIdSetting;
        this.uiBrand = uiBrand;
        this.uiPasswordSetting = uiPasswordSetting;
        this.remoteAccessPasswordContentViewFactory = remoteAccessPasswordContentViewFactory;
        this.loggingUIModel = loggingUIModel;
        this.scriptUiModel = scriptUiModel;
        this.uiThrottleModel = uiThrottleModel;
        this.accountUiModel = accountUiModel;
        this.byteSizeFormatter = byteSizeFormatter;
        this.credentialsFactory = credentialsFactory;
        this.uiDeveloperMode = uiDeveloperMode;
        this.meteredConnectionsUiModel = meteredConnectionsUiModel;
        this.uiInstantDataServiceInstallFSRBackupSetting =
                uiInstantDataServiceInstallFSRBackupSetting;
        this.uiEmailNotificationTlsVersionSetting = uiEmailNotificationTlsVersionSetting;
    }

    /**
     * Creates a new VolumeSnapshotUiFactory on every call. It also asks whether Exchange is
     * running before the page factory exists, so this method blocks on a REST round trip and
     * carries isExchangeRunning's background-thread check.
     */
    OptionPanelFactory advancedPage() {

        // The volume snapshot UI receives the same settings transaction, advanced model and local
        // copy model that the page and optionsModel use.
        VolumeSnapshotUiFactory volumeSnapshotUiFactory =
                new VolumeSnapshotUiFactory(
                        strRes,
                        uiStyles,
                        settings,
                        uiVssProviderIdSetting,
                        advancedPageUiModel,
                        localCopyUiModel,
                        uiDeveloperMode,
                        asyncRequestService);

        // The Exchange answer is passed as a plain boolean, so a later change reaches the page
        // through this argument only by calling advancedPage again. The working-folders callback
        // registers just the settings transaction with the acceptor.
        return AdvancedPage.getFactory(
                strRes,
                asyncRequestService,
                isExchangeRunning(),
                settings(),
                advancedPageUiModel,
                workingFoldersModelFactory.create(acceptor -> acceptor.acceptModel(settings())),
                uiInstantDataServiceInstallFSRBackupSetting,
                changeFileLocationEditor,
                byteSizeFormatter,
                volumeSnapshotUiFactory);
    }

    /**
     * Building this factory makes no REST call. Whether the page applies is answered separately by
     * isWindowsImageBackupPagePresent.
     */
    OptionPanelFactory windowsImageBackupPage() {
        return WindowsImageBackupPage.getFactory(
                asyncRequestService, eventBus, restService, settings(), uiStyles, uiImages, strRes);
    }

    OptionPanelFactory performancePage() {
        return PerformancePage.getFactory(asyncRequestService, settings(), strRes);
    }

    /**
     * The only page given retrieveSettingsProgressControllerAttacher, together with the account
     * panel factory, password-change flow, password setting and account model.
     */
    OptionPanelFactory backupAccountPage() {
        return BackupAccountPage.getFactory(
                asyncRequestService,
                settings(),
                eventBus,
                accountInfoPanelFactory,
                changePasswordFlow,
                uiStyles,
                strRes,
                retrieveSettingsProgressControllerAttacher,
                uiBrand,
                uiPasswordSetting,
                accountUiModel);
    }

    OptionPanelFactory backupSchedulePage() {
        return BackupSchedulePanel.getFactory(
                asyncRequestService, strRes, settings(), scheduleEditorFactory, backupScheduleUiModel);
    }

    /**
     * Reads the model through the private accessor; because the field is final, this yields the
     * same instance as a direct read.
     */
    OptionPanelFactory globalExclusionsPage() {
        return ExclusionsPage.getFactory(asyncRequestService, strRes, exclusionsModel());
    }

    /**
     * Shares credentialsFactory with the email page. The metered connections model reaches only
     * this page and is not part of optionsModel.
     */
    OptionPanelFactory advancedCommunicationsPage() {
        return AdvancedCommunicationsPage.getFactory(
                asyncRequestService,
                strRes,
                advancedCommunicationsUiModel(),
                settings(),
                eventBus,
                credentialsFactory,
                meteredConnectionsUiModel);
    }

    OptionPanelFactory throttlingPage() {
        return UiThrottlePage.getFactory(asyncRequestService, strRes, uiThrottleModel);
    }

    /**
     * Nothing here checks support or licensing; isArchivingPagePresent is the separate gate.
     */
    OptionPanelFactory archivingPage() {
        return ArchivingPage.getFactory(asyncRequestService, strRes, archivingModel, fileChooserFactory);
    }

    /**
     * Makes its own create call on workingFoldersModelFactory, separate from advancedPage's,
     * registering only settings.
     */
    OptionPanelFactory loggingPage() {
        return LoggingPage.getFactory(
                asyncRequestService,
                logDeletionProgressControllerAttacher,
                strRes,
                workingFoldersModelFactory.create(acceptor -> acceptor.acceptModel(settings())),
                changeFileLocationEditor,
                loggingUIModel);
    }

    /**
     * Reads settings and the local copy model into locals so that the acceptor callback and the
     * page receive exactly the same two objects. Unlike the other builders, this one registers
     * both with the acceptor, settings first. The Optional comes straight from
     * LocalCopyPage.getFactory, so an empty result leaves the decision to skip the page with the
     * caller.
     */
    Optional<OptionPanelFactory> localCopyPage() {
        UiSettingsTransaction settings = settings();
        LocalCopyUiModel localCopyUiModel = localCopyUiModel();
        return LocalCopyPage.getFactory(
                asyncRequestService,
                strRes,
                workingFoldersModelFactory.create(
                        acceptor -> {
                            acceptor.acceptModel(settings);
                            acceptor.acceptModel(localCopyUiModel);
                        }),
                changeFileLocationEditor,
                settings,
                localCopyUiModel,
                advancedPageUiModel);
    }

    /**
     * advancedPageUiModel is shared by the advanced, local copy and scripts pages, so all three
     * see one instance.
     */
    OptionPanelFactory scriptsPage() {
        return ScriptsPage.getFactory(
                asyncRequestService, strRes, scriptUiModel, fileChooserFactory, advancedPageUiModel);
    }

    /**
     * The TLS version setting and the credentials factory are passed alongside the shared settings
     * transaction. restService is handed over directly as well.
     */
    OptionPanelFactory emailPage() {
        return EmailPage.getFactory(
                asyncRequestService,
                restService,
                strRes,
                emailUiModel(),
                uiImages,
                settings(),
                uiEmailNotificationTlsVersionSetting,
                credentialsFactory);
    }

    /**
     * Like localCopyPage, returns the Optional produced by the page's own factory method. This
     * context performs no presence check of its own.
     */
    Optional<OptionPanelFactory> remoteAccessPage() {
        return RemoteAccessPage.getFactory(
                asyncRequestService,
                strRes,
                remoteAccessUiModel(),
                uiStyles,
                uiImages,
                eventBus,
                remoteAccessPasswordContentViewFactory);
    }

    /**
     * Built unconditionally; isInsightPagePresent gates it on the license flag alone.
     */
    OptionPanelFactory insightPage() {
        return InsightPage.getFactory(
                asyncRequestService, strRes, insightUiModel(), uiStyles, eventBus);
    }

    /**
     * Blocking query to the wib/supported endpoint, with the background-thread check run inside
     * the try before the request. Any RestClientException, including the error-status exceptions
     * RestTemplate raises, is logged and returned as false. A failed query is therefore treated
     * the same as an unsupported one.
     */
    boolean isWindowsImageBackupPagePresent() {
        try {
            uiPreconditions.checkBackgroundThread();
            return restService.getForObject("wib/supported", Boolean.class);
        } catch (RestClientException ex) {
            LOGGER.error("Failed to query API to determine if Windows Image Backup is present", ex);
            return false;
        }
    }

    /**
     * Same pattern against exchange/running: a failed query counts as Exchange not running. Its
     * only caller is advancedPage, which is why building that page blocks.
     */
    private boolean isExchangeRunning() {
        try {
            uiPreconditions.checkBackgroundThread();
            return restService.getForObject("exchange/running", Boolean.class);
        } catch (RestClientException ex) {
            LOGGER.error("Failed to query API to determine if Exchange is running", ex);
            return false;
        }
    }

    /**
     * Public, unlike most members, so code outside this package can reach the shared transaction.
     * It returns the one stored instance.
     */
    public UiSettingsTransaction settings() {
        return settings;
    }

    /**
     * Both conditions must hold. For example, a supported but unlicensed archiving model gives
     * false, and && skips isLicensed entirely when isSupported is false.
     */
    boolean isArchivingPagePresent() {
        return archivingModel.isSupported() && archivingModel.isLicensed();
    }

    /**
     * Only the license is checked; there is no supported flag here as there is for archiving.
     */
    boolean isInsightPagePresent() {
        return insightUiModel.isLicensed();
    }

    /**
     * These private accessors return the final fields unchanged. Methods here mix accessor calls
     * with direct field reads, and both always yield the same instance.
     */
    private ExclusionsUiModel exclusionsModel() {
        return exclusionsModel;
    }

    private LocalCopyUiModel localCopyUiModel() {
        return localCopyUiModel;
    }

    private RemoteAccessUiModel remoteAccessUiModel() {
        return remoteAccessUiModel;
    }

    private InsightUiModel insightUiModel() {
        return insightUiModel;
    }

    private EmailUiModel emailUiModel() {
        return emailUiModel;
    }

    UiBrand uiBrand() {
        return uiBrand;
    }

    public EventBus eventBus() {
        return eventBus;
    }

    /**
     * Creates a new OptionsUiModel on each call, but every argument is one of this context's
     * shared instances. Two models from one context therefore wrap the same settings transaction
     * and page models. The standalone setting objects, such as the password, VSS provider and TLS
     * version settings, are not among its arguments.
     */
    OptionsUiModel optionsModel() {
        return new OptionsUiModel(
                settings(),
                archivingModel,
                exclusionsModel(),
                localCopyUiModel(),
                remoteAccessUiModel(),
                insightUiModel(),
                advancedCommunicationsUiModel(),
                emailUiModel(),
                backupScheduleUiModel,
                advancedPageUiModel,
                loggingUIModel,
                scriptUiModel,
                uiThrottleModel,
                asyncRequestService,
                accountUiModel);
    }

    private AdvancedCommunicationsUiModel advancedCommunicationsUiModel() {
        return advancedCommunicationsUiModel;
    }
}
