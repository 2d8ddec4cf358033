/*
 * Runs one scan analysis task and reports its progress. execute first tries to install the
 * rehydration service on 64-bit Windows, then marks the task as preparing and records the start
 * time. It then gathers the configured network shares and the local volume information. Last, it
 * hands a scan runnable and a result supplier to the task service. getStatus can be polled
 * separately and reports elapsed time since the construction-time start instant, together with the
 * shared stage info. Once runTask returns, execute reports success along with the issues collected
 * so far.
 */
package com.jalvelio.service.insight;

import com.jalvelio.account.BackupAccountCheckException;
import com.jalvelio.cloud.StoragePlatformException;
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
import com.jalvelio.service.insight.index.models.VolumeRecord;
import com.jalvelio.service.insight.services.InsightScanOperationService;
import com.jalvelio.service.insight.services.InsightScanTaskService;
import com.jalvelio.service.network.NetworkFeatureService;
import com.jalvelio.service.tasks.Tasklet;
import com.talrotro.archiving.RehydrationServiceFactory;
import com.talrotro.archiving.RehydrationServiceInstallationFailedException;
import com.talrotro.telemetry.TelemetrySession;
import com.sun.jna.Platform;

import java.io.IOException;
import java.time.Instant;
import java.util.Collection;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tasklet to perform the scan analysis operation
 */
public class ScanAnalysisTasklet implements Tasklet
{
	private static final Logger LOGGER = LoggerFactory.getLogger(ScanAnalysisTasklet.class);
	/**
	 * Supplied by the caller rather than taken inside execute, so the elapsed time in getStatus
	 * also covers rehydration installation and volume gathering.
	 */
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
	private final InsightScanOperationService insightScanOperationService;
	private final InsightScanTaskService insightScanTaskService;

	public ScanAnalysisTasklet(Instant startTime, StringResource strRes, CancellationToken cancellationToken,
							   IssueCollector issueCollector, TaskProgressStageInfo taskProgressStageInfo,
							   BackupAccountResolver backupAccountResolver, OsInfoScanAnalysisService volumeInfoService,
							   RehydrationServiceFactory rehydrationServiceFactory, TelemetrySession telemetrySession,
							   NetworkFeatureService networkFeatureService, InsightScanOperationService insightScanOperationService,
							   InsightScanTaskService insightScanTaskService)
	{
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
		this.insightScanOperationService = insightScanOperationService;
		this.insightScanTaskService = insightScanTaskService;

		// Created here and never replaced; getStatus reads whatever text it holds at the time of
		// the call.
		statusText = new StatusText();
	}

	@Override
	public Result execute() throws Exception
	{
		// Runs before any stage is set; an account or storage error thrown here aborts execute,
		// while an installation failure is only logged.
		installRehydrationService();

		long startTimeMilli = startTime.toEpochMilli();

		taskProgressStageInfo.setStage(TaskProgressStage.PREPARING);
		taskProgressStageInfo.setStartedTime(startTimeMilli);

		// The shares are gathered first because both the volume lookup and the scan need them.
		Collection<String> configuredNetworkShares = networkFeatureService.getConfiguredNetworkShares();
		Collection<VolumeRecord> volumeInfo = volumeInfoService.getLocalVolumeInfo(cancellationToken, configuredNetworkShares, telemetrySession);

		// Creating these lambdas runs nothing; the scan and the result fetch happen only when
		// runTask invokes them.
		Runnable taskRunner = () -> insightScanOperationService.scan(volumeInfo, configuredNetworkShares);
		Supplier<InsightScanTaskResult> resultsCallback = insightScanOperationService::getResults;

		insightScanTaskService.runTask(taskRunner, resultsCallback, cancellationToken);

		// Reached only if runTask returns normally; the result carries a localized message and the
		// issues the collector holds at this point.
		return new Result(false, false, new ScanAnalysisSuccess(0, 0, strRes.getString("successful"), false), issueCollector.getIssues());
	}

	@Override
	public TaskStatusValue getStatus()
	{
		ScanAnalysisProgress progressValue = new ScanAnalysisProgress();
		long currentTimeMs = System.currentTimeMillis();

		progressValue.setStatusString(statusText.get());
		// Elapsed milliseconds since the construction-time start, e.g. a start of 5000 and a
		// current time of 65000 gives 60000.
		progressValue.setElapsed(currentTimeMs - startTime.toEpochMilli());
		progressValue.setTaskProgressStageInfo(taskProgressStageInfo);

		return progressValue;
	}

	private void installRehydrationService() throws IOException, StoragePlatformException, BackupAccountCheckException {
		// Any platform other than 64-bit Windows skips installation entirely.
		if (!Platform.isWindows() || !Platform.is64Bit())
		{
			return;
		}

		try
		{
			// Account resolution is inside the try, but only installation failures are caught, so
			// exceptions from resolve propagate to execute.
			BackupAccountResolver.Result backupAccount = backupAccountResolver.resolve();
			rehydrationServiceFactory.install(
				backupAccount.getCredentials(),
				backupAccount.getStoragePlatform().getMainAccountServerHost(),
				backupAccount.getStorageServer(),
				LogLineType.WARNING);
		}
		catch (RehydrationServiceInstallationFailedException ex)
		{
			// Logs the cause with its stack trace and then a localized warning, after which
			// execute goes on without the service.
			LOGGER.warn(ex.getMessage(), ex);
			LOGGER.warn(strRes.getString("rehydration.service.could.not.install.scan.analysis.warning"));
		}
	}
}
