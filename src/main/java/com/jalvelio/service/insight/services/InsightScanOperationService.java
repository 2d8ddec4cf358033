/*
 * Runs one insight scan for an account and reports its outcome through a task messenger. scan
 * opens a data store index service and uses it for three sessions in turn: volume info, system
 * info and feature info, each committed before the next starts. Between sessions it computes
 * per-mount results with a calculator, folds them into the volume records, logs and summarises
 * issues, and records telemetry and scan metadata. calculateResults stores the calculator and scan
 * updates status as stages advance, and getResults reads both to report progress. Exceptions
 * raised once the messenger exists become failure or cancellation messages instead of escaping
 * scan.
 */
package com.jalvelio.service.insight.services;

import com.jalvelio.check.Check;
import com.jalvelio.check.CheckCyclicSelections;
import com.jalvelio.check.VolumeChecks;
import com.jalvelio.cloud.Account;
import com.jalvelio.common.CalculationExecutionException;
import com.jalvelio.common.CancellationSource;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StatusText;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.IssueCollector;
import com.jalvelio.common.issue.IssueSummary;
import com.jalvelio.common.message.TaskCancellation;
import com.jalvelio.common.message.TaskCompletion;
import com.jalvelio.common.message.TaskFailure;
import com.jalvelio.common.thread.NamedThreadScope;
import com.jalvelio.dto.insight.InsightScanTaskResult;
import com.jalvelio.dto.tasks.ScanAnalysisSuccess;
import com.jalvelio.dto.tasks.TaskProgressStage;
import com.jalvelio.dto.tasks.TaskProgressStageInfo;
import com.jalvelio.messages.TaskInvocationType;
import com.jalvelio.messages.TaskMessenger;
import com.jalvelio.scan.ScanCompletionServiceFactory;
import com.jalvelio.scan.ScanExecutorServiceFactory;
import com.jalvelio.service.datastore.DataStoreQueryService;
import com.jalvelio.service.insight.AnalysisTaskSummary;
import com.jalvelio.service.insight.OsInfoScanAnalysisService;
import com.jalvelio.service.insight.ScanAnalysisTaskConfigurationProvider;
import com.jalvelio.service.insight.ScanAnalysisTaskResultsLogger;
import com.jalvelio.service.insight.ScanTaskAnalysisTelemetryMessenger;
import com.jalvelio.service.insight.calculations.ScanAnalysisConfiguration;
import com.jalvelio.service.insight.calculations.ScanAnalysisMountCounts;
import com.jalvelio.service.insight.calculations.ScanAnalysisMountResult;
import com.jalvelio.service.insight.calculations.calculator.InsightFeatureCounts;
import com.jalvelio.service.insight.calculations.calculator.ScanAnalysisCalculatorExecutor;
import com.jalvelio.service.insight.calculations.calculator.ScanAnalysisCalculatorFactory;
import com.jalvelio.service.insight.index.DataStoreAgentClient;
import com.jalvelio.service.insight.index.DataStoreAgentFileIndexServiceImpl;
import com.jalvelio.service.insight.index.DataStoreAgentIndexService;
import com.jalvelio.service.insight.index.DataStoreAgentIndexServiceProvider;
import com.jalvelio.service.insight.index.models.DataStoreAgentMetaInfo;
import com.jalvelio.service.insight.index.models.DataStoreAgentVolumeIndexRecord;
import com.jalvelio.service.insight.index.models.DataStoreSystemInfo;
import com.jalvelio.service.insight.models.ScanAnalysisTaskRequest;
import com.jalvelio.service.tasks.SimpleTask;
import com.jalvelio.service.tasks.TaskLogConfiguration;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.vss.VolumeShadowCopyService;
import com.jalvelio.vss.VssBackupSpec;
import com.jalvelio.vss.VssClient;
import com.jalvelio.vss.model.VssTreeModel;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Ordering;
import com.talrotro.telemetry.TelemetrySession;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InsightScanOperationService {
	private static final Logger LOGGER = LoggerFactory.getLogger(InsightScanOperationService.class);

	private final Instant startTime;
	private final StringResource strRes;
	private final CancellationToken cancellationToken;
	private final IssueCollector issueCollector;
	private final ScanAnalysisTaskResultsLogger resultsLogger;
	private final ScanAnalysisTaskConfigurationProvider configurationProvider;
	private final DataStoreAgentIndexServiceProvider dataStoreAgentIndexServiceProvider;
	private final TaskProgressStageInfo taskProgressStageInfo;
	private final OsInfoScanAnalysisService volumeInfoService;
	private final TaskInvocationType taskInvocationType;
	private final TelemetrySession telemetrySession;
	private final ScanTaskAnalysisTelemetryMessenger telemetryMessenger;
	private final DataStoreQueryService dataStoreQueryService;
	private final InsightService insightService;
	private final ScanAnalysisTaskRequest taskRequester;
	private final List<InsightFeatureService> insightFeatureServices;
	private final VolumeShadowCopyService volumeShadowCopyService;
	private final ImmutableList<TaskLogConfiguration> loggers;
	private final SimpleTask.MessengerFactory messengerFactory;
	private final SettingStore settingStore;

	/**
	 * Text for the current stage, returned by getResults; it starts as the gathering-start text
	 * and is overwritten in scan and calculateResults.
	 */
	private String status;
	/**
	 * Null until calculateResults builds it, so getResults reports no scan count before that
	 * point.
	 */
	private ScanAnalysisCalculatorExecutor calculator;

	public InsightScanOperationService(
		Instant startTime,
		StringResource strRes,
		CancellationToken cancellationToken,
		IssueCollector issueCollector,
		ScanAnalysisTaskConfigurationProvider configurationProvider,
		DataStoreAgentIndexServiceProvider dataStoreAgentIndexServiceProvider,
		TaskProgressStageInfo taskProgressStageInfo,
		OsInfoScanAnalysisService volumeInfoService,
		TaskInvocationType taskInvocationType,
		TelemetrySession telemetrySession,
		ScanTaskAnalysisTelemetryMessenger telemetryMessenger,
		DataStoreQueryService dataStoreQueryService,
		InsightService insightService,
		ScanAnalysisTaskRequest taskRequester,
		List<InsightFeatureService> insightFeatureServices,
		VolumeShadowCopyService volumeShadowCopyService,
		ImmutableList<TaskLogConfiguration> loggers,
		SimpleTask.MessengerFactory messengerFactory,
		SettingStore settingStore
	) {
		this.startTime = startTime;
		this.strRes = strRes;
		this.cancellationToken = cancellationToken;
		this.issueCollector = issueCollector;
		this.resultsLogger = new ScanAnalysisTaskResultsLogger(strRes);
		this.configurationProvider = configurationProvider;
		this.dataStoreAgentIndexServiceProvider = dataStoreAgentIndexServiceProvider;
		this.taskProgressStageInfo = taskProgressStageInfo;
		this.volumeInfoService = volumeInfoService;
		this.telemetrySession = telemetrySession;
		this.telemetryMessenger = telemetryMessenger;
		this.taskInvocationType = taskInvocationType;
		this.dataStoreQueryService = dataStoreQueryService;
		this.insightService = insightService;
		this.taskRequester = taskRequester;
		this.insightFeatureServices = insightFeatureServices;
		this.volumeShadowCopyService = volumeShadowCopyService;
		this.loggers = loggers;
		this.status = strRes.getString("analysis.insight.gathering.start");
		this.messengerFactory = messengerFactory;
		this.settingStore = settingStore;
	}

	/**
	 * Broad catches in scan turn any checked or runtime exception into a task failure message,
	 * which this suppression allows.
	 */
	@SuppressFBWarnings({ "REC_CATCH_EXCEPTION" })
	public void scan(Account account, long startTimeMilli, Collection<DataStoreAgentVolumeIndexRecord> volumeInfo,
		DataStoreAgentClient dataStoreAgentClient, Collection<String> configuredNetworkShares) {
		// The thread scope name carries the task start time in epoch milliseconds; both resources
		// stay open until the inner block and its finally have run.
		try (NamedThreadScope namedThreadScope = new NamedThreadScope("InsightScan " + startTime.toEpochMilli());
				TaskMessenger taskMessenger = messengerFactory.create(startTime)) {
			try (
					DataStoreAgentIndexService datastoreAgentIndexService = dataStoreAgentIndexServiceProvider.get(dataStoreAgentClient, telemetrySession)
			) {

				// A runtime exception invalidates the index service before it is closed and is
				// then rethrown to the outer catch, which reports the failure; checked exceptions
				// go straight to the outer catches.
				try {
					// The first session uses the file index metadata and holds the volume records;
					// it must exist before calculateResults writes through the same service.
					boolean sessionCreated = datastoreAgentIndexService.startSession(startTimeMilli, account.getId(), "volume_info", DataStoreAgentMetaInfo.getFileIndex());
					if (!sessionCreated) {
						throw new RuntimeException(strRes.getString("datastore.session.creation.failed"));
					}

					// Results are keyed by progress stage, and only the PROCESSING list is used
					// from here on.
					Map<TaskProgressStage, List<ScanAnalysisMountResult>> results = calculateResults(datastoreAgentIndexService, volumeInfo, configuredNetworkShares);

					List<ScanAnalysisMountResult> scanAnalysisMountResults = results.get(TaskProgressStage.PROCESSING);

					// Fills in the selected, not-selected and space figures on the volume records
					// before they are added to the index.
					addResultsInfo(volumeInfo, scanAnalysisMountResults);

					// Add Scan stats as Volume Info
					datastoreAgentIndexService.addVolumeInfo(volumeInfo);
					// Commits the volume_info session so that indexSystemInfo can start its own
					// session on the same service.
					datastoreAgentIndexService.commit();

					String gatheringSystemInfo = strRes.getString("system.info.gathering.status");
					LOGGER.info(gatheringSystemInfo);
					status = gatheringSystemInfo;
					// A failure to create a session here throws and aborts the scan, but a failure
					// while gathering or indexing system info is only logged.
					indexSystemInfo(datastoreAgentIndexService, startTimeMilli, account);

					LOGGER.info(strRes.getString("analysis.insight.gathering.feature.info"));
					// Add feature information
					ScanAnalysisMountResult allMountsResults =
						scanAnalysisMountResults
							.stream()
							.reduce(ScanAnalysisMountResult.EMPTY, ScanAnalysisMountResult::add);

					indexFeatureInfo(datastoreAgentIndexService, startTimeMilli, account, allMountsResults.getInsightFeatureCounts());

					IssueSummary issueSummary = IssueSummary.summarize(issueCollector.getIssues());
					//Log results
					AnalysisTaskSummary summary = resultsLogger.logResults(scanAnalysisMountResults, issueSummary);

					// The warning count comes from collected issues only.
					int warningCount = issueSummary.getWarningCount();
					// Errors combine collector errors and fatals with the summary's own count; for
					// example 2 error issues plus a summary count of 3 gives 5.
					int errorCount = issueSummary.getErrorAndFatalCount() + summary.getErrorCount();

					// Sums error counts over all mounts; only whether the sum is above zero is
					// passed to the success result.
					long mountErrorSum =
						scanAnalysisMountResults
							.stream()
							.map(ScanAnalysisMountResult::getTotal)
							.mapToLong(ScanAnalysisMountCounts::getErrorCount)
							.sum();

					prepareAnalysisTelemetryData(summary, volumeInfo);
					saveScanMetaData();

					ScanAnalysisSuccess success =
						new ScanAnalysisSuccess(
							warningCount,
							errorCount,
							resultsLogger.getStatus(issueSummary, summary),
							mountErrorSum > 0);

					success.setStarted(startTimeMilli);
					// Duration is measured from the caller's startTimeMilli, not from the
					// startTime field that getElapsedTime uses.
					success.setDuration(System.currentTimeMillis() - startTimeMilli);
					success.setIssueCount(issueCollector.count());

					// The warning and error flags are true when the matching count is above zero.
					TaskCompletion taskCompletion = new TaskCompletion(warningCount > 0, errorCount > 0, success, issueCollector.getIssues());
					taskMessenger.completed(taskCompletion);

					// Queries run after completion has already been sent, so a query failure is
					// only logged and does not turn the task into a failure.
					try {
						LOGGER.info(strRes.getString("analysis.insight.queries.queued"));
						dataStoreQueryService.executeQueries(dataStoreAgentClient, null, startTimeMilli);
					} catch (Exception e) {
						LOGGER.error(strRes.getString("storage.platform.scan.query.as.error"), e);
					}
				} catch (RuntimeException ex) {
					datastoreAgentIndexService.invalidate();
					throw ex;
				}

			} catch (InterruptedException ex) {
				// An interrupt counts as a cancellation only when the token says so; otherwise it
				// is reported as an interrupted-scan failure.
				if (cancellationToken.isCancelled()) {
					handleCancel(taskMessenger, cancellationToken.getSource());
				} else {
					handleFailure(ex, strRes.getString("analysis.insight.scan.interrupted"), taskMessenger);
				}
			} catch (Exception ex) {
				// The exception's message may be null; it is passed on to the failure text
				// unchanged.
				handleFailure(ex, ex.getMessage(), taskMessenger);
			} finally {
				// Closes the task log configurations on every path through the index block,
				// whether it succeeds, fails or is cancelled.
				loggers.forEach(TaskLogConfiguration::close);
			}
		}
	}

	/**
	 * Sums the total item count over each progress entry of the calculator, starting from 0;
	 * before calculateResults runs the count stays null.
	 */
	public InsightScanTaskResult getResults() {
		Long scanCount = null;

		if (calculator != null) {
			scanCount =
				StreamSupport.stream(calculator.getProgress().spliterator(), false)
					.map(p -> p.getProgress().getTotal().getItemCount())
					.reduce(0L, Long::sum);
		}

		long timeElapsed = getElapsedTime();
		return new InsightScanTaskResult (status, timeElapsed, scanCount);
	}

	/**
	 * Wraps the message in the localized "failed to complete" text, logs it with the exception,
	 * and sends the elapsed time since the task start with that reason.
	 */
	private void handleFailure(Exception ex, String message, TaskMessenger taskMessenger) {
		String reason = strRes.format("analysis.failed.to.complete.0", message);
		LOGGER.error(reason, ex);
		long elapsedTime = getElapsedTime();

		taskMessenger.failed(new TaskFailure(elapsedTime, reason));
	}

	/**
	 * Logs the cancel reason at error level, but the message sent carries only the elapsed time
	 * and the cancellation source.
	 */
	private void handleCancel(TaskMessenger taskMessenger, CancellationSource cancellationSource) {
		String reason = strRes.format("analysis.failed.to.complete.0", strRes.getString("analysis.canceled"));
		LOGGER.error(reason);
		long elapsedTime = getElapsedTime();

		taskMessenger.cancelled(new TaskCancellation(elapsedTime, cancellationSource));
	}

	/**
	 * Elapsed time is counted from the startTime field given to the constructor.
	 */
	private long getElapsedTime() {
		return System.currentTimeMillis() - startTime.toEpochMilli();
	}

	/**
	 * Records the scan start time and request through the insight service; an IOException is
	 * logged only, while runtime exceptions reach scan's catch.
	 */
	private void saveScanMetaData() {
		try {
			insightService.addScanInfo(
				startTime,
					taskRequester
			);
		} catch (IOException ex) {
			LOGGER.error(strRes.getString("analysis.insight.scan.meta.fail"), ex);
		}
	}

	/**
	 * Opens the system_info session on the shared index service, indexes a single system info
	 * record and commits it.
	 */
	private void indexSystemInfo(
			DataStoreAgentIndexService datastoreAgentIndexService,
			long startTimeMilli,
			Account account) {
		 boolean sessionCreated =
			datastoreAgentIndexService.startSession(
				startTimeMilli,
				account.getId(),
				"system_info",
				DataStoreAgentMetaInfo.getSystemIndex());

		// Session creation failure throws, which in scan leads to invalidate and a failure
		// message.
		if (!sessionCreated) {
			throw new RuntimeException(strRes.getString("datastore.session.creation.failed"));
		}
		try {
			DataStoreSystemInfo systemInfo = volumeInfoService.getSystemInfo(cancellationToken, telemetrySession);

			datastoreAgentIndexService.indexRecords(Collections.singletonList(systemInfo));
			datastoreAgentIndexService.commit();
		}
		catch(Exception ex) {
			LOGGER.error(strRes.getString("datastore.system.info.failed"), ex);
			datastoreAgentIndexService.invalidate();
		}
	}

	/**
	 * Opens the feature_info session and indexes the records that each feature service builds from
	 * the combined feature counts and a shadow copy writer model.
	 */
	private void indexFeatureInfo(
			DataStoreAgentIndexService datastoreAgentIndexService,
			long startTimeMilli,
			Account account,
			InsightFeatureCounts insightFeatureCounts) {

		boolean sessionCreated =
				datastoreAgentIndexService.startSession(
						startTimeMilli,
						account.getId(),
						"feature_info",
						DataStoreAgentMetaInfo.getFeatureIndex());

		if (!sessionCreated) {
			throw new RuntimeException(strRes.getString("datastore.session.creation.failed"));
		}

		// The issue-ignoring VSS client is initialized to discover all writers, and its writer
		// model is shared by every feature service.
		try (VssClient vssClient = volumeShadowCopyService.createIssueIgnoringClient()) {
			vssClient.initializeForBackup(cancellationToken, VssBackupSpec.discoverAll());

			VssTreeModel vssTreeModel = vssClient.getWriterModel();

			insightFeatureServices.stream()
								  .map(x -> {
								  	// A feature service that throws contributes an empty list, so
								  	// the other services' records are still indexed.
								  	try {
										return x.getInsightFeatureInfo(insightFeatureCounts, vssTreeModel);
									} catch (Exception e) {
								  		LOGGER.error(e.getMessage(), e);
								  		return Collections.emptyList();
									}
								  })
								  .forEach(datastoreAgentIndexService::indexRecords);
			// One commit covers the records from all feature services.
			datastoreAgentIndexService.commit();
		} catch (Exception ex) {
			// Failures of VSS setup, indexing or commit are logged and invalidate the service
			// without aborting the scan.
			LOGGER.error(strRes.getString("datastore.feature.info.failed"), ex);
			datastoreAgentIndexService.invalidate();
		}

	}

	/**
	 * Builds the scan configuration over a file index view of the index service, runs the
	 * calculator, and returns each stage's results sorted by mount point; the view is closed on
	 * return.
	 */
	private Map<TaskProgressStage, List<ScanAnalysisMountResult>> calculateResults(
			DataStoreAgentIndexService datastoreAgentIndexService,
			Collection<DataStoreAgentVolumeIndexRecord> volumeInfo,
			Collection<String> configuredNetworkShares) throws IOException, CalculationExecutionException, InterruptedException {

		try (DataStoreAgentFileIndexServiceImpl dataStoreAgentFileIndexService = new DataStoreAgentFileIndexServiceImpl(datastoreAgentIndexService)) {
			ScanAnalysisConfiguration configuration =
				configurationProvider.configure(
					issueCollector,
					volumeInfo,
					dataStoreAgentFileIndexService,
					configuredNetworkShares);

			// Stored in the field so getResults can read progress while calculate runs; volume
			// checks are built per selection model with the cyclic-selection check.
			calculator =
				new ScanAnalysisCalculatorFactory()
					.create(
						issueCollector,
						configuration.getStorageSystem(),
						configuration.getScanConfiguration(),
						selectionModel -> new VolumeChecks(selectionModel, new Check[] { new CheckCyclicSelections(settingStore) }),
						cancellationToken,
						strRes,
						new ScanExecutorServiceFactory(Integer.MAX_VALUE),
						new ScanCompletionServiceFactory(), taskProgressStageInfo,
						new StatusText(),
						configuration.getCalculatorFunctionsFactory());

			status = strRes.getString("analysis.insight.gathering.scanning.files");
			// Blocks until calculation ends and may throw when interrupted or when a calculation
			// fails.
			Map<TaskProgressStage, List<ScanAnalysisMountResult>> results = calculator.calculate();
			Ordering<ScanAnalysisMountResult> mountPathOrdering = Ordering.from(Comparator.comparing(ScanAnalysisMountResult::getMountPoint));

			// Sorts each stage's list in place, which needs the calculator to return mutable
			// lists.
			results.forEach((k, e) -> e.sort(mountPathOrdering));
			return results;
		}
	}

	/**
	 * Matches each volume record to the first result whose mount display path, built with the
	 * platform file separator, equals the record's mount point; records with no match are left as
	 * they are.
	 */
	private void addResultsInfo(
		Collection<DataStoreAgentVolumeIndexRecord> volumeInfo,
		List<ScanAnalysisMountResult> scanAnalysisMountResults) {

		for(DataStoreAgentVolumeIndexRecord info : volumeInfo) {
			scanAnalysisMountResults
				.stream()
				.filter(result -> result
					.getMountPoint()
					.getDisplayPath(File.separator)
					.equals(info.getMountPoint()))
				.findFirst()
				.ifPresent(result -> {

					long selectedTotalSize = result.getSelected().getTotalSize();
					long selectedItemCount = result.getSelected().getItemCount();

					info.setVolumeDataSelected(selectedTotalSize);
					info.setVolumeFilesSelected(selectedItemCount);
					// Not-selected figures are total minus selected; for example a 100 GB total
					// with 60 GB selected records 40 GB not selected.
					info.setVolumeDataNotSelected(result.getTotal().getTotalSize() - selectedTotalSize);
					info.setVolumeFilesNotSelected(result.getTotal().getItemCount() - selectedItemCount);

					// Size, used and free space are set only when the result carries mount info.
					result
						.getMountInfo()
						.ifPresent(
							mount -> {
								info.setVolumeSize(mount.getTotalSpace());
								info.setVolumeUsed(mount.getUsedSpace());
								info.setVolumeFree(mount.getFreeSpace());
							});

					result
						.getExcludedByCounts()
						.forEach((k,v) -> {
							String name = k.name();
							info.setDynamic(MessageFormat.format("{0}{1}", "excludedCountBy", name), v.getItemCount());
							info.setDynamic(MessageFormat.format("{0}{1}", "excludedSizeBy", name), v.getTotalSize());
						});
				});
		}
	}


	/**
	 * Adds fixed-key telemetry entries with string values, taking sizes and counts from the
	 * summary and the volume count from the records passed in.
	 */
	private void prepareAnalysisTelemetryData(AnalysisTaskSummary summary, Collection<DataStoreAgentVolumeIndexRecord> volumeInfo) {

		telemetryMessenger.addTelemetryData(
			"ScanType",
			taskInvocationType.getStartedMessage(
				strRes,
				"ScanAnalysis",
				startTime.toEpochMilli()));

		telemetryMessenger.addTelemetryData("SelectedSize", String.valueOf(summary.getSelectedTotalSize()));
		telemetryMessenger.addTelemetryData("SelectedFilesCount", String.valueOf(summary.getSelectedItemCount()));

		telemetryMessenger.addTelemetryData("ScannedSized", String.valueOf(summary.getTotalScannedSize()));
		telemetryMessenger.addTelemetryData("ScannedFilesCount", String.valueOf(summary.getTotalScannedItemCount()));
		// Counts all volume records, including those that matched no mount result.
		telemetryMessenger.addTelemetryData("VolumesScanned", String.valueOf(volumeInfo.size()));

		telemetryMessenger.addTelemetryData("ErrorCount", String.valueOf(summary.getErrorCount()));
	}
}
