/*
 * Gathers the options-page sub-models so the page can reload, load and save them as one unit.
 * refresh reloads profiled exclusions, the settings transaction and the account model. commit
 * passes every sub-model's commit to the async request service as one ordered command chain, with
 * the caller's success and failure handlers.
 */
package com.jalvelio.ui.options.models;

import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.options.pages.BackupScheduleUiModel;
import com.jalvelio.ui.settings.UiSettingsTransaction;
import com.jalvelio.ui.throttle.UiThrottleModel;

import java.util.function.Consumer;

public class OptionsUiModel {

    /**
     * The same settings transaction is reloaded by refresh and committed first by commit.
     */
    private final UiSettingsTransaction settings;
    private final ArchivingUiModel archivingUiModel;
    private final ExclusionsUiModel exclusionsUiModel;
    private final LocalCopyUiModel localCopyUiModel;
    private final RemoteAccessUiModel remoteAccessUiModel;
    private final InsightUiModel insightUiModel;
    private final AdvancedCommunicationsUiModel advancedCommunicationsUiModel;
    private final EmailUiModel emailModel;
    private final BackupScheduleUiModel backupScheduleUiModel;
    private final AdvancedPageUiModel advancedPageUiModel;
    /**
     * Runs the commit chain; all saving goes through it instead of being called directly.
     */
    private final AsyncRequestService asyncRequestService;
    private final LoggingUIModel loggingUIModel;
    private final ScriptUiModel scriptUiModel;
    private final UiThrottleModel uiThrottleModel;
    private final AccountUiModel accountUiModel;

    public OptionsUiModel(
            UiSettingsTransaction settings,
            ArchivingUiModel archivingUiModel,
            ExclusionsUiModel exclusionsUiModel,
            LocalCopyUiModel localCopyUiModel,
            RemoteAccessUiModel remoteAccessUiModel,
            InsightUiModel insightUiModel,
            AdvancedCommunicationsUiModel advancedCommunicationsUiModel,
            EmailUiModel emailModel,
            BackupScheduleUiModel backupScheduleUiModel,
            AdvancedPageUiModel advancedPageUiModel,
            LoggingUIModel loggingUIModel,
            ScriptUiModel scriptUiModel,
            UiThrottleModel uiThrottleModel,
            AsyncRequestService asyncRequestService,
            AccountUiModel accountUiModel) {
        this.settings = settings;
        this.archivingUiModel = archivingUiModel;
        this.exclusionsUiModel = exclusionsUiModel;
        this.localCopyUiModel = localCopyUiModel;
        this.remoteAccessUiModel = remoteAccessUiModel;
        this.insightUiModel = insightUiModel;
        this.advancedCommunicationsUiModel = advancedCommunicationsUiModel;
        this.emailModel = emailModel;
        this.backupScheduleUiModel = backupScheduleUiModel;
        this.advancedPageUiModel = advancedPageUiModel;
        this.loggingUIModel = loggingUIModel;
        this.scriptUiModel = scriptUiModel;
        this.asyncRequestService = asyncRequestService;
        this.uiThrottleModel = uiThrottleModel;
        this.accountUiModel = accountUiModel;
    }

    public void refresh() {
        // Profiled exclusions are reloaded before the settings transaction, and the account model
        // is reloaded last.
        exclusionsUiModel.reloadProfiledExclusions();
        settings.reload();
        accountUiModel.reload();
    }

    public void load() {
        // Only the account model needs an explicit load; the others read their state elsewhere or
        // lazily, as the local-copy model does.
        accountUiModel.load();
    }

    public void commit(final Runnable successHandler, final Consumer<Throwable> errorHandler) {
        // Steps are listed in a fixed order, with the settings transaction first and the throttle
        // model last. The chain is started only after both handlers are attached, and commit
        // returns without waiting for the steps to run.
        asyncRequestService
                .commandChain(
                        settings::commit,
                        archivingUiModel::commit,
                        exclusionsUiModel::commit,
                        localCopyUiModel::commit,
                        advancedCommunicationsUiModel::commit,
                        emailModel::commit,
                        backupScheduleUiModel::commit,
                        advancedPageUiModel::commit,
                        remoteAccessUiModel::commit,
                        insightUiModel::commit,
                        loggingUIModel::commit,
                        scriptUiModel::commit,
                        uiThrottleModel::commit)
                .withSuccessHandler(successHandler)
                .withFailureHandler(errorHandler)
                .start();
    }
}
