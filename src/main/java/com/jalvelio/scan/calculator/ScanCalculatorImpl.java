/*
 * Runs a snapshot-backed scan over the storage system's volumes and returns its results grouped by
 * task progress stage. The public calculate creates a snapshot client and initialises volume
 * snapshots, then hands off to the private calculate. That method lists volumes, builds the
 * selection spec, creates and starts the snapshot set, wires mount point redirections and VSS
 * component checks, and runs the stage manager's execution stages and any post-scan calculations
 * on an executor sized to the device count. The snapshotSet field is set part-way through the
 * private method and read by the public method's finally blocks to abort or release snapshots.
 * Cancellation is checked between steps and raised as InterruptedException.
 */
package com.jalvelio.scan.calculator;

import com.jalvelio.MountPointInclusionRoots;
import com.jalvelio.ProgressTracker;
import com.jalvelio.StatisticsAccumulator;
import com.jalvelio.VolumeMountsCalculation;
import com.jalvelio.VolumeMountsResult;
import com.jalvelio.common.CalculationExecutionException;
import com.jalvelio.common.CancellationSource;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StatusText;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.dto.tasks.TaskProgressStage;
import com.jalvelio.dto.tasks.TaskProgressStageInfo;
import com.jalvelio.scan.CalculationService;
import com.jalvelio.scan.Device;
import com.jalvelio.scan.ScanCompletionServiceFactory;
import com.jalvelio.scan.ScanExecutorServiceFactory;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.SelectionSpec;
import com.jalvelio.stage.ExecutionStage;
import com.jalvelio.stage.manager.AbstractStageManager;
import com.jalvelio.vss.scan.VssComponentCheck;
import com.jalvelio.vsstypes.GeneralVssException;
import com.google.common.collect.Maps;
import com.talrotro.volsnap.SnapshotClient;
import com.talrotro.volsnap.SnapshotSet;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScanCalculatorImpl<PROGRESS, RESULT, ACCUMULATOR extends StatisticsAccumulator<PROGRESS, RESULT>,
		SNAPSHOT_SET extends SnapshotSet,
		SNAPSHOT_CLIENT extends SnapshotClient> implements ScanCalculator<RESULT> {

	private static final Logger LOGGER = LoggerFactory.getLogger(ScanCalculatorImpl.class);
	private final String name;
	private final StorageSystem storageSystem;
	private final CancellationToken cancellationToken;
	private final StringResource strRes;
	private final ScanExecutorServiceFactory executorServiceFactory;
	private final ScanCompletionServiceFactory<PROGRESS, RESULT> completionServiceFactory;
	private final Calculator<PROGRESS, RESULT, ACCUMULATOR, SNAPSHOT_SET, SNAPSHOT_CLIENT> calculator;
	private final CalculatorFunctions calculatorFunctions;
	private final Function<SNAPSHOT_CLIENT, VssComponentCheck> vssComponentCheckProvider;
	private final ProgressTracker<PROGRESS> tracker;
	private final TaskProgressStageInfo taskProgressStageInfo;
	private final StatusText statusText;
	/**
	 * Assigned only by createSnapshotSet in the private calculate. If a run stops before that
	 * point, the finally blocks in calculate() still see the field, and releaseVolumeSnapshots
	 * receives it as it stands.
	 */
	private SNAPSHOT_SET snapshotSet;

	public ScanCalculatorImpl(final String name, final StorageSystem storageSystem,
		final CancellationToken cancellationToken, final StringResource strRes,
		final ScanExecutorServiceFactory executorServiceFactory,
		final ScanCompletionServiceFactory<PROGRESS, RESULT> completionServiceFactory,
		final Calculator<PROGRESS, RESULT, ACCUMULATOR, SNAPSHOT_SET, SNAPSHOT_CLIENT> calculator,
		final CalculatorFunctions calculatorFunctions,
		final Function<SNAPSHOT_CLIENT, VssComponentCheck> vssComponentCheckProvider,
		final ProgressTracker<PROGRESS> tracker,
		final TaskProgressStageInfo taskProgressStageInfo, final StatusText statusText) {
		this.name = name;
		this.storageSystem = storageSystem;
		this.cancellationToken = cancellationToken;
		this.strRes = strRes;
		this.executorServiceFactory = executorServiceFactory;
		this.completionServiceFactory = completionServiceFactory;
		this.calculator = calculator;
		this.calculatorFunctions = calculatorFunctions;
		this.vssComponentCheckProvider = vssComponentCheckProvider;
		this.tracker = tracker;
		this.taskProgressStageInfo = taskProgressStageInfo;
		this.statusText = statusText;
	}


	/**
	 * The nested finally blocks fix the cleanup order. The inner one reports FINALIZATION and
	 * aborts snapshots when cancelled. The outer one always releases the client and snapshot set,
	 * even when the inner steps or the abort throw.
	 */
	@Override
	public Map<TaskProgressStage, List<RESULT>> calculate() throws CalculationExecutionException, InterruptedException {
		SNAPSHOT_CLIENT snapshotClient = calculator.createSnapshotClient();
		// Starts at 1 for the PREPARING stage. The private calculate increments it before the
		// execution stages and passes it to the stage manager, so the finally block reports
		// whatever count the run reached.
		AtomicInteger stageCounter=new AtomicInteger(1);
		try {
			try {
				checkForCancellation();
				calculator.initializeVolumeSnapshots(snapshotClient);
				checkForCancellation();
				Map<TaskProgressStage, List<RESULT>> result = calculate(snapshotClient, stageCounter);
				checkForCancellation();
				return result;
			} finally {
				updateProgress(TaskProgressStage.FINALIZATION, stageCounter.get());
				// A failure without cancellation skips the abort and goes straight to release. A
				// snapshot set that was never created cannot be aborted.
				if (cancellationToken.isCancelled() && snapshotSet != null) {
					calculator.abortVolumeSnapshots(snapshotSet, cancellationToken.getSource());
				}
			}
		}
		finally {
			try {
				calculator.releaseVolumeSnapshots(snapshotClient, snapshotSet);
			} catch (GeneralVssException ex) {
				// Only logged, so a release failure does not replace the result or exception
				// already leaving the try block.
				LOGGER.warn(strRes.getString("failed.to.shut.down.vss.client"), ex);
			}
		}
	}

	/**
	 * Snapshot creation depends on the selection spec and the mount point roots, so those are
	 * worked out first. The execution stages run only after the snapshot set has started and the
	 * VSS checks have been initialised.
	 */
	private Map<TaskProgressStage, List<RESULT>> calculate(SNAPSHOT_CLIENT snapshotClient, AtomicInteger stageCounter) throws CalculationExecutionException, InterruptedException  {
		updateProgress(TaskProgressStage.PREPARING, stageCounter.get());
		Iterable<Volume> volumes = calculator.listVolumes(storageSystem);
		checkForCancellation();
		SelectionSpec selectionSpec = calculator.getSelectionSpec(snapshotClient, volumes, cancellationToken);
		if (calculator.volumesHaveFatalIssues(selectionSpec, volumes)) {
			// Returns before any snapshot set is created or any executor is started, so the caller
			// gets an empty map with no stage results.
			return java.util.Collections.emptyMap();
		}

		Map<Volume, List<MountPointInclusionRoots>> volumeMountPointRoots = calculator.findVolumeMountPointRoots(selectionSpec, volumes);

		// Sums the per-volume list sizes, seeded with 1. For example, two volumes with 2 and 3
		// mount point roots give 1 + 2 + 3 = 6. With no roots at all the count is 1.
		int numberOfMountPointCalculations =
				volumeMountPointRoots.values().stream().map(List::size)
						.reduce(1, Integer::sum);

		// Reduces each volume's inclusion roots to their mount point paths, which is the shape the
		// snapshot creation data needs. Keys come from a map, so toMap cannot meet a duplicate.
		Map<Volume, List<TreePath>> includedRoots = volumeMountPointRoots.entrySet().stream().collect(
			Collectors.toMap(Map.Entry::getKey, e -> e.getValue().stream().map(
				MountPointInclusionRoots::getMountPoint).collect(Collectors.toList())));

		// From here on, the finally blocks in calculate() can abort and release this snapshot set.
		snapshotSet = calculator.createSnapshotSet(makeSnapshotCreationData(snapshotClient, selectionSpec, includedRoots));

		// The lambda reads the snapshotSet field whenever it is called, not when it is created. It
		// relies on the assignment just above.
		Map<TreePath, Function<TreePath, TreePath>> mountPointRedirectionMap =
				calculatorFunctions.createMountPointRedirectionMap(volumeMountPointRoots, (v, m) ->
				calculator.createMountPointRedirectionFunction(snapshotSet,
					v, m));


		VssComponentCheck vssComponentCheck = vssComponentCheckProvider.apply(snapshotClient);
		AbstractStageManager<PROGRESS, RESULT, ACCUMULATOR> stageManager = calculator.createStageManager(snapshotSet);
		stageManager
			.createVolumeMountsCalculations(cancellationToken, selectionSpec, vssComponentCheck, tracker, volumeMountPointRoots,
					numberOfMountPointCalculations, mountPointRedirectionMap);
		// start snapshot creation
		snapshotSet.start(CancellationToken.DISABLED);
		checkForCancellation();
		// complete VSS component checks
		vssComponentCheck.initialise(mountPointRedirectionMap);
		
		Set<Device> devices = calculator.getDeviceSet(volumes);
		// One executor is created per run, sized to the number of devices the volumes span. Every
		// exit path below is expected to shut it down.
		ExecutorService executorService = executorServiceFactory.create(devices.size());
		Map<TaskProgressStage, List<RESULT>> results = Maps.newHashMap();
		try {
			CompletionService<VolumeMountsResult<PROGRESS, RESULT>> completionService = completionServiceFactory
				.create(executorService);
			// Uses calculator::getDevicesToAcquireForVolume to decide which devices each volume
			// calculation acquires.
			CalculationService<PROGRESS, RESULT> calculationService = new CalculationService<>(completionService, devices, name, calculator::getDevicesToAcquireForVolume);

			// Moves the counter past PREPARING before the stage manager numbers its stages. Each
			// stage's own counter value is what gets reported in the loop.
			stageCounter.incrementAndGet();
			// The stage manager is given the results map and fills it with each stage's results.
			List<ExecutionStage<RESULT>> executionStages=stageManager.createExecutionStages(calculationService, stageCounter, results);
			for(ExecutionStage<RESULT> executionStage : executionStages){
				updateProgress(executionStage.getTaskProgressStage(), executionStage.getStageCounter());
				executionStage.execute();
			}
			updateProgress(TaskProgressStage.FINALIZATION, stageCounter.get());
			// Snapshots are shut down after all execution stages and before the post-scan
			// calculations run.
			calculator.shutdownVolumeSnapshots(snapshotClient, snapshotSet, cancellationToken);

			calculator.saveFeatureSelectionStats();

			Map<Volume, VolumeMountsCalculation<PROGRESS, RESULT>> postScanEstimation = Maps.newHashMap();
			Map<Volume, VolumeMountsCalculation<PROGRESS, RESULT>> postScanCalculation = Maps.newHashMap();

			// Fills postScanCalculation and postScanEstimation as output maps. Either may come
			// back empty, and that skips the block below.
			calculator.createPostScanCalculations(volumes, numberOfMountPointCalculations, postScanCalculation, postScanEstimation);

			// only execute if we managed to calculate some meta
			if (!postScanCalculation.isEmpty() && !postScanEstimation.isEmpty()) {
				// ensure we have done the estimates before starting the calculation
				calculationService.executeCalculations(postScanEstimation);
				// Estimation results are discarded. Only the calculation results are stored, under
				// FINALIZATION, which replaces any entry the stages put under that key.
				java.util.ArrayList<RESULT> metaCalculationResults =
						new ArrayList<>(calculationService.executeCalculations(postScanCalculation));
				results.put(TaskProgressStage.FINALIZATION, metaCalculationResults);
			}

			// signal that we are done
			executorService.shutdown();
			return results;
		}
		catch (InterruptedException ex) {
			// On interruption the executor stops taking work. The method waits up to 60 seconds
			// for running tasks, logs whether they ended in time, and rethrows the same exception.
			LOGGER.debug(name + " calculation interrupted", ex);
			executorService.shutdown();
			try {
				LOGGER.info(strRes.format("waiting.to.cancel", name));
				// awaitTermination returns false when the 60 seconds pass with tasks still
				// running, and that case is logged instead of thrown.
				if (executorService.awaitTermination(60, TimeUnit.SECONDS)) {
					LOGGER.info(strRes.format("cancelled", name));
				} else {
					LOGGER.info(strRes.format("has.not.cancelled.cleanly", name));
				}
			} catch (InterruptedException iex) {
				LOGGER.error(MessageFormat.format(strRes.getString("0.clean.shutdown.interrupted"), name), iex);
			}
			throw ex; // rethrow with the original exception
		} catch (ExecutionException e) {
			// set the cancellation
			if (!cancellationToken.isCancelled()) {
				LOGGER.debug("Setting cancellation token to SYSTEM source");
				// A failed task cancels the run with source SYSTEM unless it is already cancelled.
				// The remaining tasks and the abort in calculate() then see a cancelled token.
				cancellationToken.cancel(CancellationSource.SYSTEM);
			}
			executorService.shutdown();
			try {
				LOGGER.info(strRes.format("waiting.to.shutdown", name), e);
				executorService.awaitTermination(60, TimeUnit.SECONDS);
			} catch (InterruptedException iex) {
				LOGGER.error(MessageFormat.format(strRes.getString("0.clean.shutdown.interrupted"), name), iex);
			}
			// Wraps the task's underlying cause, not the ExecutionException itself.
			throw new CalculationExecutionException(e.getCause());
		}
	}

	/**
	 * Bundles the three arguments into an anonymous holder. Each getter returns the value exactly
	 * as it was passed in.
	 */
	private Calculator.SnapshotCreationData<SNAPSHOT_CLIENT> makeSnapshotCreationData(
		final SNAPSHOT_CLIENT snapshotClient, final SelectionSpec selectionSpec,
		final Map<Volume, List<TreePath>> includedRoots) {
		return new Calculator.SnapshotCreationData<SNAPSHOT_CLIENT>() {
			@Override
			public SNAPSHOT_CLIENT getSnapshotClient() {
				return snapshotClient;
			}

			@Override
			public Map<Volume, List<TreePath>> getIncludedRoots() {
				return includedRoots;
			}

			@Override
			public SelectionSpec getSelectionSpec() {
				return selectionSpec;
			}
		};
	}


	/**
	 * Despite its parameter name, it is called with every stage. It forwards the stage and counter
	 * to calculatorFunctions, together with the shared progress info and status text.
	 */
	private void updateProgress(TaskProgressStage finalization, int stage) {
		calculatorFunctions.updateTaskProgressInfo(finalization, stage, taskProgressStageInfo, statusText);
	}

	/**
	 * Turns a cancelled token into an InterruptedException whose message is formatted with this
	 * calculator's name.
	 */
	private void checkForCancellation() throws InterruptedException {
		if (cancellationToken.isCancelled()) {
			throw new InterruptedException(MessageFormat.format(strRes.getString("0.calculation.cancelled"), name));
		}
	}
}
