/*
 * Holds the dependencies that stay the same from scan to scan and builds a new
 * ScanAnalysisStageManager for each scan. Each manager gets those dependencies plus that scan's
 * selection spec, cancellation token and VSS selections. The returned manager is typed to turn an
 * InsightScanAnalysisAccumulator into ScanAnalysisMountResult values.
 */
package com.jalvelio.service.insight.calculations;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.disk.TreeWalkerFactory;
import com.jalvelio.network.NetworkConnectionManagerFactory;
import com.jalvelio.scan.ScanEntryVisitor;
import com.jalvelio.selection.SelectionSpec;
import com.jalvelio.stage.manager.AbstractStageManager;

import java.util.function.BiFunction;

public class AnalysisStageManagerFactory {
	private final StringResource strRes;
	private final StorageSystem storageSystem;
	private final TreeWalkerFactory treeWalkerFactory;
	/**
	 * Builds the visitor that feeds scan entries under a given tree path into an accumulator;
	 * every created manager receives this same function.
	 */
	private final BiFunction<InsightScanAnalysisAccumulator, TreePath, ScanEntryVisitor> scanEntryVisitor;
	private final NetworkConnectionManagerFactory networkConnectionManagerFactory;
	public AnalysisStageManagerFactory(StringResource strRes,
				StorageSystem storageSystem,
				TreeWalkerFactory treeWalkerFactory,
				BiFunction<InsightScanAnalysisAccumulator, TreePath, ScanEntryVisitor> scanEntryVisitor,
				NetworkConnectionManagerFactory networkConnectionManagerFactory)
	{
		this.strRes = strRes;
		this.storageSystem = storageSystem;
		this.treeWalkerFactory = treeWalkerFactory;
		this.scanEntryVisitor = scanEntryVisitor;
		this.networkConnectionManagerFactory = networkConnectionManagerFactory;
	}

	/**
	 * Each call returns a new manager, so managers from separate calls share only the
	 * constructor-supplied dependencies, not the selection spec, token or VSS selections.
	 */
	public AbstractStageManager<ScanAnalysisMountResult, ScanAnalysisMountResult, InsightScanAnalysisAccumulator> createService(SelectionSpec computedSelectionSpec,
															  CancellationToken cancellationToken,
															  ScanAnalysisScanConfiguration.VssSelections vssSelections)
	{
		return new ScanAnalysisStageManager(treeWalkerFactory, strRes, cancellationToken, storageSystem,
				computedSelectionSpec, scanEntryVisitor, networkConnectionManagerFactory, vssSelections);
	}
}
