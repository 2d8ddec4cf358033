/*
 * Queues one insight scan task per queue call: queue creates the objects of that task
 * (cancellation token, issue collector, status text and log configuration) and hands the same
 * instances to the task builder and to a Factory. When the task starts, Factory.create builds a
 * telemetry session, stage info, account resolver, messengers, operation service and rehydration
 * factory, and joins them in a ScanAnalysisTasklet. The token, collector and status text are thus
 * shared by the builder, the operation service and the tasklet. Account resolution, messenger
 * creation and rehydration installation are lambdas, so their work runs only when they are
 * invoked, not when create returns.
 */
package com.jalvelio.service.insight;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.SettingsKeyCache;
import com.jalvelio.common.StatusText;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.IssueCollector;
import com.jalvelio.dto.log.LogType;
import com.jalvelio.dto.tasks.TaskProgressStageInfo;
import com.jalvelio.messages.StatusTextTrayMessenger;
import com.jalvelio.messages.TaskInvocationType;
import com.jalvelio.messages.TaskMessengerFactory;
import com.jalvelio.security.SettingsKeyFactory;
import com.jalvelio.service.account.BackupAccountResolver;
import com.jalvelio.service.account.BackupAccountResolverFactory;
import com.jalvelio.service.datastore.DataStoreQueryService;
import com.jalvelio.service.datastore.DataStoreService;
import com.jalvelio.service.insight.index.DataStoreAgentIndexServiceProvider;
import com.jalvelio.service.insight.index.models.DataStoreAgentMetaInfo;
import com.jalvelio.service.insight.models.ScanAnalysisTaskRequest;
import com.jalvelio.service.insight.services.InsightFeatureService;
import com.jalvelio.service.insight.services.InsightScanOperationService;
import com.jalvelio.service.insight.services.InsightScanTaskService;
import com.jalvelio.service.insight.services.InsightService;
import com.jalvelio.service.network.NetworkFeatureService;
import com.jalvelio.service.tasks.SimpleTask;
import com.jalvelio.service.tasks.SimpleTaskBuilderFactory;
import com.jalvelio.service.tasks.TaskFileLogConfigurationFactory;
import com.jalvelio.service.tasks.TaskLogConfiguration;
import com.jalvelio.service.tasks.TaskRegistry;
import com.jalvelio.service.tasks.Tasklet;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.vss.VolumeShadowCopyService;
import com.google.common.collect.ImmutableList;
import com.talrotro.archiving.ArchivingFeature;
import com.talrotro.archiving.RehydrationServiceFactory;
import com.talrotro.telemetry.TelemetrySession;
import com.talrotro.telemetry.TelemetrySessionProvider;

import java.time.Instant;
import java.util.List;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Queues insight scans as "ScanAnalysisTask" tasks: each runs the scan analysis tasklet with the
 * services of one run, so the insight scan task service can report and stop it while it runs, and
 * its outcome goes to the storage platform as the scan's analysis. Callers check the insight
 * licence first.
 */
@Service
public class ScanAnalysisTaskService {

    /**
     * Name under which queue registers the task with the task registry; the Factory reports its
     * own name from InsightTaskMetaInfo instead.
     */
    static final String TASK_NAME = "ScanAnalysisTask";

    private final TaskRegistry taskRegistry;
    private final SimpleTaskBuilderFactory taskBuilderFactory;
    private final TaskFileLogConfigurationFactory logConfigurationFactory;
    private final StringResource strRes;
    private final SettingStore settingStore;
    private final BackupAccountResolverFactory backupAccountResolverFactory;
    private final OsInfoScanAnalysisService osInfoService;
    private final ArchivingFeature archivingFeature;
    private final TelemetrySessionProvider telemetrySessionProvider;
    private final NetworkFeatureService networkFeatureService;
    private final DataStoreService dataStoreService;
    private final DataStoreQueryService dataStoreQueryService;
    private final DataStoreAgentIndexServiceProvider dataStoreAgentIndexServiceProvider;
    private final InsightService insightService;
    private final InsightScanTaskService insightScanTaskService;
    /**
     * Read at each create call, so the insight feature services are collected per run, in bean
     * order.
     */
    private final ObjectProvider<InsightFeatureService> insightFeatureServices;
    private final VolumeShadowCopyService volumeShadowCopyService;
    private final ScanAnalysisTaskConfigurationService configurationService;
    /**
     * Read at each create call; the messenger factories are passed, in bean order, to the analysis
     * messenger factory alongside the tray messenger.
     */
    private final ObjectProvider<TaskMessengerFactory> messengerFactories;
    private final SettingsKeyFactory settingsKeyFactory;

    @Autowired
    public ScanAnalysisTaskService(TaskRegistry taskRegistry, SimpleTaskBuilderFactory taskBuilderFactory,
            TaskFileLogConfigurationFactory logConfigurationFactory, StringResource strRes, SettingStore settingStore,
            BackupAccountResolverFactory backupAccountResolverFactory, OsInfoScanAnalysisService osInfoService,
            ArchivingFeature archivingFeature, TelemetrySessionProvider telemetrySessionProvider,
            NetworkFeatureService networkFeatureService, DataStoreService dataStoreService,
            DataStoreQueryService dataStoreQueryService, DataStoreAgentIndexServiceProvider dataStoreAgentIndexServiceProvider,
            InsightService insightService, InsightScanTaskService insightScanTaskService,
            ObjectProvider<InsightFeatureService> insightFeatureServices, VolumeShadowCopyService volumeShadowCopyService,
            ScanAnalysisTaskConfigurationService configurationService, ObjectProvider<TaskMessengerFactory> messengerFactories,
            SettingsKeyFactory settingsKeyFactory) {
        this.taskRegistry = taskRegistry;
        this.taskBuilderFactory = taskBuilderFactory;
        this.logConfigurationFactory = logConfigurationFactory;
        this.strRes = strRes;
        this.settingStore = settingStore;
        this.backupAccountResolverFactory = backupAccountResolverFactory;
        this.osInfoService = osInfoService;
        this.archivingFeature = archivingFeature;
        this.telemetrySessionProvider = telemetrySessionProvider;
        this.networkFeatureService = networkFeatureService;
        this.dataStoreService = dataStoreService;
        this.dataStoreQueryService = dataStoreQueryService;
        this.dataStoreAgentIndexServiceProvider = dataStoreAgentIndexServiceProvider;
        this.insightService = insightService;
        this.insightScanTaskService = insightScanTaskService;
        this.insightFeatureServices = insightFeatureServices;
        this.volumeShadowCopyService = volumeShadowCopyService;
        this.configurationService = configurationService;
        this.messengerFactories = messengerFactories;
        this.settingsKeyFactory = settingsKeyFactory;
    }

    /**
     * @return the task id, "ScanAnalysisTask-" and a unique part
     */
    public String queue(AnalysisTaskInvocationType invocationType) {
        // A new token, collector, status text and log configuration per queue call; each belongs
        // to one task only and is shared by its builder and its Factory.
        CancellationToken cancellationToken = new CancellationToken();
        IssueCollector issueCollector = new IssueCollector();
        StatusText statusText = new StatusText();
        TaskLogConfiguration log = logConfigurationFactory.create(LogType.SCAN_ANALYSIS);
        // AUTO maps to SCHEDULE; every other invocation type maps to MANUAL.
        TaskInvocationType taskInvocationType = invocationType == AnalysisTaskInvocationType.AUTO
                ? TaskInvocationType.SCHEDULE : TaskInvocationType.MANUAL;
        Factory factory = new Factory(new ScanAnalysisTaskRequest(invocationType), taskInvocationType, cancellationToken,
                issueCollector, statusText, log);
        // The status supplier turns a null status into an empty string, so the builder never reads
        // null; the returned id is whatever the registry assigns to this queued task.
        return taskRegistry.queue(TASK_NAME, taskBuilderFactory.builder(factory)
                .withCancellationToken(cancellationToken)
                .withIssueCollector(issueCollector)
                .withStatusText(() -> statusText.get() == null ? "" : statusText.get())
                .withTaskInvocationType(taskInvocationType)
                .withTaskLogConfiguration(log));
    }

    /**
     * Holds the per-task objects from queue; each create call builds new per-run services around
     * these same instances, so a cancel or issue recorded through them is seen by the builder and
     * the tasklet alike.
     */
    private class Factory implements Tasklet.Factory {
        private final ScanAnalysisTaskRequest request;
        private final TaskInvocationType taskInvocationType;
        private final CancellationToken cancellationToken;
        private final IssueCollector issueCollector;
        private final StatusText statusText;
        private final TaskLogConfiguration log;

        Factory(ScanAnalysisTaskRequest request, TaskInvocationType taskInvocationType,
                CancellationToken cancellationToken, IssueCollector issueCollector, StatusText statusText,
                TaskLogConfiguration log) {
            this.request = request;
            this.taskInvocationType = taskInvocationType;
            this.cancellationToken = cancellationToken;
            this.issueCollector = issueCollector;
            this.statusText = statusText;
            this.log = log;
        }

        @Override
        public String getTaskName() {
            // Returns InsightTaskMetaInfo's name, which need not equal this service's TASK_NAME
            // used when queueing.
            return InsightTaskMetaInfo.TASK_NAME;
        }

        @Override
        public Tasklet create(Instant startTime) {
            // One telemetry session per create call, shared by the account resolver, the telemetry
            // messenger, the operation service and the tasklet.
            TelemetrySession telemetrySession = telemetrySessionProvider.get();
            // Shared by the operation service and the tasklet, so both work on one record of the
            // progress stages.
            TaskProgressStageInfo stageInfo = new TaskProgressStageInfo();
            // Starts empty and is filled by accountResolver; the messenger factory passes the
            // holder itself rather than its content, so messengers can be made before any account
            // has been resolved.
            ScanAnalysisTaskMessenger.AnalysisMessenger.Holder analysisMessenger =
                    new ScanAnalysisTaskMessenger.AnalysisMessenger.Holder();
            // Built with this task's token and this run's telemetry session; the wrapper below
            // delegates to it.
            BackupAccountResolver resolver = backupAccountResolverFactory.builder()
                    .cancellationToken(cancellationToken)
                    .telemetrySession(telemetrySession)
                    .build();
            // The scan's outcome goes to the storage server of the account as resolved for this run.
            BackupAccountResolver accountResolver = () -> {
                // Each resolve call also builds a new analysis messenger from the resolved
                // credentials and the storage server's analysis manager, tagged with the current
                // data schema version and the run's start time in milliseconds.
                BackupAccountResolver.Result result = resolver.resolve();
                analysisMessenger.set(new ScanAnalysisMessenger(startTime.toEpochMilli(), result.getCredentials(),
                        result.getStorageServer().getAnalysisManager(), DataStoreAgentMetaInfo.DATA_SCHEMA_VERSION_NUMBER));
                return result;
            };
            // The tray messenger and the injected messenger factories, in bean order, are combined
            // into one factory for this run.
            AnalysisTaskMessengerFactory messengers = new AnalysisTaskMessengerFactoryImpl(
                    new StatusTextTrayMessenger(strRes), messengerFactories.orderedStream().toList(), strRes);
            SimpleTask.MessengerFactory messengerFactory = time -> {
                // The settings key is read each time a messenger set is created, and the same key
                // fills both parts of the cache.
                String settingsKey = settingsKeyFactory.getKey();
                return messengers.create(time.toEpochMilli(), statusText, issueCollector,
                        new SettingsKeyCache(settingsKey, settingsKey), analysisMessenger);
            };
            // Collected once per create call and handed to the operation service as this run's
            // feature list.
            List<InsightFeatureService> features = insightFeatureServices.orderedStream().toList();
            // The configuration provider is bound to this service's setting store and this task's
            // token; the log configuration from queue is passed as a one-element list.
            InsightScanOperationService operationService = new InsightScanOperationService(startTime, strRes,
                    cancellationToken, issueCollector, configurationService.createProvider(settingStore, cancellationToken),
                    dataStoreAgentIndexServiceProvider, stageInfo, osInfoService, taskInvocationType, telemetrySession,
                    new ScanTaskAnalysisTelemetryMessenger(telemetrySession, strRes), dataStoreQueryService, insightService,
                    request, features, volumeShadowCopyService, ImmutableList.of(log), messengerFactory, settingStore);
            // The archiving model (Windows folders) is read only where the tasklet installs the
            // rehydration service, on 64-bit Windows.
            RehydrationServiceFactory rehydrationServiceFactory = (credentials, accountServer, storageServer, logLineType) ->
                    archivingFeature.getRehydrationServiceFactory(startTime, settingStore, cancellationToken)
                            .install(credentials, accountServer, storageServer, logLineType);
            // The tasklet receives the same token, collector, stage info and telemetry session as
            // the operation service, plus the deferred account resolver and rehydration factory.
            return new ScanAnalysisTasklet(startTime, strRes, cancellationToken, issueCollector, stageInfo,
                    accountResolver, osInfoService, rehydrationServiceFactory, telemetrySession, networkFeatureService,
                    dataStoreService, operationService, insightScanTaskService);
        }
    }
}
