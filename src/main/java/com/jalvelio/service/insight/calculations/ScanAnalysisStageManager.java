/*
 * Builds the single processing stage of a scan analysis. For each mount point, prepareMountPoint
 * makes an accumulator and a visitor bound to it, and opens the volume's entry system through the
 * redirection function. It then registers a calculation under the volume in analysisStage.
 * createExecutionStages hands that same map to one MountPointExecutionStage, so mount points have
 * to be prepared before the stages run. The static createAccumulator is also called by
 * ScanAnalysisCalculator, so both places build accumulators the same way.
 */
package com.jalvelio.service.insight.calculations;

import com.jalvelio.ProgressTracker;
import com.jalvelio.VolumeMountsCalculation;
import com.jalvelio.backup.MountPointDescriptor;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.disk.TreeEntrySystem;
import com.jalvelio.disk.TreeWalkerFactory;
import com.jalvelio.dto.tasks.TaskProgressStage;
import com.jalvelio.network.NetworkConnectionManagerFactory;
import com.jalvelio.scan.CalculationService;
import com.jalvelio.scan.ScanEntryVisitor;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.SelectionSpec;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.stage.ExecutionStage;
import com.jalvelio.stage.MountPointExecutionStage;
import com.jalvelio.stage.manager.AbstractStageManager;
import com.jalvelio.vss.scan.VssComponentCheck;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Analyses the scanned volumes: one stage in which every mount point is walked once, each entry
 * going to the scan entry visitor made for its accumulator, which counts it against the computed
 * backup selection and the VSS selections.
 */
public class ScanAnalysisStageManager extends AbstractStageManager<ScanAnalysisMountResult, ScanAnalysisMountResult, InsightScanAnalysisAccumulator> {
	private static final Logger LOGGER = LoggerFactory.getLogger(ScanAnalysisStageManager.class);

	private final TreeWalkerFactory treeWalkerFactory;
	private final StringResource strRes;
	private final CancellationToken cancellationToken;
	private final StorageSystem storageSystem;
	private final SelectionSpec computedSelectionSpec;
	private final BiFunction<InsightScanAnalysisAccumulator, TreePath, ScanEntryVisitor> scanEntryVisitor;
	private final NetworkConnectionManagerFactory networkConnectionManagerFactory;
	private final ScanAnalysisScanConfiguration.VssSelections vssSelections;

	/**
	 * Calculations grouped by volume, added through addCalculation each time a mount point is
	 * prepared; it is a plain HashMap with no synchronization of its own.
	 */
	private final Map<Volume, VolumeMountsCalculation<ScanAnalysisMountResult, ScanAnalysisMountResult>> analysisStage = Maps.newHashMap();

	/**
	 * Only strRes, storageSystem, computedSelectionSpec, scanEntryVisitor and vssSelections are
	 * checked here, failing with NullPointerException when null; the tree walker factory,
	 * cancellation token and network connection manager factory are stored as given.
	 */
	public ScanAnalysisStageManager(TreeWalkerFactory treeWalkerFactory,
									StringResource strRes,
									CancellationToken cancellationToken,
									StorageSystem storageSystem,
									SelectionSpec computedSelectionSpec,
									BiFunction<InsightScanAnalysisAccumulator, TreePath, ScanEntryVisitor> scanEntryVisitor,
									NetworkConnectionManagerFactory networkConnectionManagerFactory,
									ScanAnalysisScanConfiguration.VssSelections vssSelections) {
		this.treeWalkerFactory = treeWalkerFactory;
		this.strRes = Preconditions.checkNotNull(strRes, "strRes");
		this.cancellationToken = cancellationToken;
		this.storageSystem = Preconditions.checkNotNull(storageSystem, "storageSystem");
		this.computedSelectionSpec = Preconditions.checkNotNull(computedSelectionSpec, "computedSelectionSpec");
		this.scanEntryVisitor = Preconditions.checkNotNull(scanEntryVisitor, "scanEntryVisitor");
		this.networkConnectionManagerFactory = networkConnectionManagerFactory;
		this.vssSelections = Preconditions.checkNotNull(vssSelections, "vssSelections");
	}

	/**
	 * An accumulator for one mount point: items are counted as selected against the computed
	 * backup selection, and attributed to the VSS feature components with files below the mount
	 * point.
	 */
	public static InsightScanAnalysisAccumulator createAccumulator(TreePath mountPoint,
																   SelectionSpec computedSelectionSpec,
																   ScanAnalysisScanConfiguration.VssSelections vssSelections) {
		SelectionModel selectionModel = computedSelectionSpec.getSelectionModel();
		// A selection model of any other type fails here with IllegalArgumentException, because
		// the accumulator takes a BasicSelectionModel.
		Preconditions.checkArgument(selectionModel instanceof BasicSelectionModel,
				"the computed selection must be a basic selection model");
		// The VSS selection model is the same for every accumulator, while the feature selections
		// are looked up with this mount point as the key.
		return new InsightScanAnalysisAccumulator(mountPoint,
				(BasicSelectionModel) selectionModel,
				vssSelections.getSelectionModel(),
				vssSelections.getFeatureSelections(mountPoint));
	}

	@Override
	protected void prepareMountPoint(ProgressTracker<ScanAnalysisMountResult> tracker,
									 Volume volume,
									 MountPointDescriptor mountPointDescriptor,
									 SelectionSpec selectionSpec,
									 VssComponentCheck vssComponentCheck,
									 Function<TreePath, TreePath> redirectionFunction) {
		TreePath mountPoint = mountPointDescriptor.getPath();
		LOGGER.debug("Preparing scan analysis of mount point {}", mountPoint);
		// Built from the computed selection spec given to the constructor; the selectionSpec and
		// vssComponentCheck arguments of this method are not used.
		InsightScanAnalysisAccumulator accumulator = createAccumulator(mountPoint, computedSelectionSpec, vssSelections);
		TreeEntrySystem entrySystem = storageSystem.getVolumeEntrySystem(volume, mountPoint, redirectionFunction);
		// scanEntryVisitor.apply makes a new visitor for this accumulator and mount point, so each
		// mount gets its own visitor over its own accumulator; the calculation is filed under the
		// volume in analysisStage and registered with the tracker.
		addCalculation(volume,
				new MountPointInclusionRootScanAnalysisCalculation(treeWalkerFactory,
						strRes,
						mountPoint,
						entrySystem,
						accumulator,
						cancellationToken,
						scanEntryVisitor.apply(accumulator, mountPoint),
						networkConnectionManagerFactory),
				analysisStage,
				tracker);
	}

	/**
	 * The single analysis stage takes the next stage number; its results are stored under
	 * PROCESSING, where the insight scan reads them.
	 */
	@Override
	public List<ExecutionStage<ScanAnalysisMountResult>> createExecutionStages(CalculationService<ScanAnalysisMountResult, ScanAnalysisMountResult> calculationService,
																			   AtomicInteger stageCounter,
																			   Map<TaskProgressStage, List<ScanAnalysisMountResult>> resultMap) {
		// getAndIncrement takes the counter's current value and advances it: with the counter at
		// 2, this stage is numbered 2 and whatever reads the counter next sees 3. The stage is
		// given analysisStage itself together with the caller's resultMap.
		return ImmutableList.of(new MountPointExecutionStage<>(TaskProgressStage.PROCESSING,
				stageCounter.getAndIncrement(),
				calculationService,
				analysisStage,
				resultMap));
	}
}
