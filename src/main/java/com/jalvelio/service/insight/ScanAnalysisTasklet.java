/*
 * Runs one scan-analysis task. It resolves the backup account, installs the rehydration service
 * where the platform needs it, starts the data store agent, and collects local volume info,
 * including configured network shares. It then hands the scan and its result supplier to the
 * insight task service. getStatus reads the same start time and stage-info object that execute
 * updates, so it reports stage and elapsed time while execute runs. The agent must be started
 * before its client is fetched, and volume info must be gathered before the scan runnable captures
 * it.
 */
package com.jalvelio.service.insight;

import com.jalvelio.cloud.Account;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StatusText;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.IssueCollector;
import com.jalvelio.common.log.LogLineType;
import com.jalvelio.dto.insight.InsightScanTaskResult;
import com.jalvelio.dto.tasks.ScanAnalysisProgress;
import com.jalvelio.dto.tasks.ScanAnalysisSuccess;
import com.jalvelio.dto.tasks.TaskProgressStage;
import com.jalvelio.dto.tasks.TaskProgressStageInfo;
import com.jalvelio.dto.tasks.TaskStatusValue;
import com.jalvelio.service.account.BackupAccountResolver;
import com.jalvelio.service.datastore.DataStoreService;
import com.jalvelio.service.insight.index.DataStoreAgentClient;
import com.jalvelio.service.insight.index.models.DataStoreAgentVolumeIndexRecord;
import com.jalvelio.service.insight.services.InsightScanOperationService;
import com.jalvelio.service.insight.services.InsightScanTaskService;
import com.jalvelio.service.network.NetworkFeatureService;
import com.jalvelio.service.tasks.Tasklet;
import com.talrotro.archiving.RehydrationServiceFactory;
import com.talrotro.archiving.RehydrationServiceInstallationFailedException;
import com.talrotro.telemetry.TelemetrySession;
import com.sun.jna.Platform;

import java.time.Instant;
import java.util.Collection;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScanAnalysisTasklet implements Tasklet {
  private static final Logger LOGGER = LoggerFactory.getLogger(ScanAnalysisTasklet.class);

  private final Instant startTime;
  private final StringResource strRes;
  private final CancellationToken cancellationToken;
  private final IssueCollector issueCollector;
  private final StatusText statusText;
  private final TaskProgressStageInfo taskProgressStageInfo;

  private final BackupAccountResolver backupAccountResolver;
  private final OsInfoScanAnalysisService volumeInfoService;
  private final RehydrationServiceFactory rehydrationServiceFactory;
  private final TelemetrySession telemetrySession;
  private final NetworkFeatureService networkFeatureService;
  private final DataStoreService dataStoreService;
  private final InsightScanOperationService insightScanOperationService;
  private final InsightScanTaskService insightScanTaskService;

  public ScanAnalysisTasklet(Instant startTime, StringResource strRes,
      CancellationToken cancellationToken, IssueCollector issueCollector,
      TaskProgressStageInfo taskProgressStageInfo, BackupAccountResolver backupAccountResolver,
      OsInfoScanAnalysisService volumeInfoService,
      RehydrationServiceFactory rehydrationServiceFactory, TelemetrySession telemetrySession,
      NetworkFeatureService networkFeatureService, DataStoreService dataStoreService,
      InsightScanOperationService insightScanOperationService,
      InsightScanTaskService insightScanTaskService) {
    this.startTime = startTime;
    this.strRes = strRes;
    this.cancellationToken = cancellationToken;
    this.issueCollector = issueCollector;
    this.taskProgressStageInfo = taskProgressStageInfo;

    this.backupAccountResolver = backupAccountResolver;
    this.volumeInfoService = volumeInfoService;
    this.rehydrationServiceFactory = rehydrationServiceFactory;
    this.telemetrySession = telemetrySession;
    this.networkFeatureService = networkFeatureService;
    this.dataStoreService = dataStoreService;
    this.insightScanOperationService = insightScanOperationService;
    this.insightScanTaskService = insightScanTaskService;

    // Created per tasklet rather than injected; getStatus reports whatever text it currently
    // holds.
    this.statusText = new StatusText();
  }

  @Override
  public Result execute() throws Exception {
    final BackupAccountResolver.Result accountResult = this.backupAccountResolver.resolve();

    // An installation failure is logged as two warnings and the scan still goes ahead; any other
    // exception leaves execute.
    try {
      this.installRehydrationService(accountResult);
    } catch (RehydrationServiceInstallationFailedException ex) {
      LOGGER.warn(ex.getMessage(), ex);
      LOGGER.warn(this.strRes
          .getString("rehydration.service.could.not.install.scan.analysis.warning"));
    }

    // Starting the agent first is what makes the client fetched next usable; agent output is
    // routed to this class's info log.
    this.dataStoreService.startDataStoreAgent(LOGGER::info);
    final DataStoreAgentClient dataStoreAgentClient =
        this.dataStoreService.getDataStoreAgentClient();
    // One epoch-millisecond value feeds both the stage start time and the scan call, so they
    // agree.
    final long startTimeMilli = this.startTime.toEpochMilli();
    final Account account = accountResult.getAccount();
    // getStatus exposes this object, so a status poll during the volume lookup below sees
    // PREPARING; no later stage is set in this method.
    this.taskProgressStageInfo.setStage(TaskProgressStage.PREPARING);
    this.taskProgressStageInfo.setStartedTime(startTimeMilli);

    final Collection<String> configuredNetworkShares =
        this.networkFeatureService.getConfiguredNetworkShares();
    // The cancellation token is passed through, so this lookup can end early when the task is
    // cancelled.
    final Collection<DataStoreAgentVolumeIndexRecord> volumeInfo =
        this.volumeInfoService.getLocalVolumeInfo(this.cancellationToken, configuredNetworkShares,
            this.telemetrySession);

    // The scan is wrapped in a Runnable so runTask controls when and where it runs; it captures
    // the account, start time, volumes, client and shares gathered above.
    final Runnable taskRunner = () -> this.insightScanOperationService.scan(account, startTimeMilli,
        volumeInfo, dataStoreAgentClient, configuredNetworkShares);
    final Supplier<InsightScanTaskResult> resultsCallback =
        this.insightScanOperationService::getResults;

    this.insightScanTaskService.runTask(taskRunner, resultsCallback, this.cancellationToken);

    // The return is fixed: two false flags, zero counts, the localized "successful" text, and the
    // issues collected so far; scan results go out through resultsCallback instead.
    return new Result(false, false,
        new ScanAnalysisSuccess(0, 0, strRes.getString("successful"), false),
        issueCollector.getIssues());
  }

  @Override
  public TaskStatusValue getStatus() {
    final ScanAnalysisProgress progress = new ScanAnalysisProgress();
    final long currentTimeMs = System.currentTimeMillis();
    progress.setStatusString(this.statusText.get());
    // Elapsed time counts from the construction-time start, not from when execute began; for
    // example, a start at 1,000 ms and a poll at 4,500 ms give 3,500 ms.
    progress.setElapsed(currentTimeMs - this.startTime.toEpochMilli());
    progress.setTaskProgressStageInfo(taskProgressStageInfo);
    return progress;
  }

  private void installRehydrationService(final BackupAccountResolver.Result backupAccount) {
    // The rehydration service is only installed on 64-bit Windows
    final boolean isRehydrationServiceRequired = Platform.isWindows() && Platform.is64Bit();
    // On any other platform this method does nothing and raises no error.
    if (isRehydrationServiceRequired) {
      // Uses the account's credentials, the storage platform's main host and the storage server; a
      // RehydrationServiceInstallationFailedException thrown here is caught in execute.
      this.rehydrationServiceFactory.install(backupAccount.getCredentials(),
          backupAccount.getStoragePlatform().getMainAccountServerHost(),
          backupAccount.getStorageServer(), LogLineType.WARNING);
    }
  }
}
