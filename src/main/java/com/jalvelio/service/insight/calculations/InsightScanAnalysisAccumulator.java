/*
 * Collects per-mount statistics while a scan walks a mount point. Each visited item, node, link or
 * error updates a running total. Entries that pass the selection model also update a selected
 * tally, and excluded items are tallied under the authority that excluded them. Separately,
 * callers can ask which VSS feature component includes an item and record its size through
 * addFeatureItem. start must come before stop. The latest visited path is kept so toProgress can
 * report how far the walk has got, while toResult reports final counts with no path.
 */
package com.jalvelio.service.insight.calculations;

import com.jalvelio.StatisticsAccumulator;
import com.jalvelio.common.feature.FeatureType;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.scan.ScanError;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.ScanNode;
import com.jalvelio.scan.ScanNodeLink;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.ItemSelection;
import com.jalvelio.selection.SelectionItem;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.SelectionNode;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.service.insight.calculations.calculator.InsightScanFeaturesMountAccumulator;
import com.jalvelio.vss.VssWriterComponentId;
import com.google.common.base.Preconditions;

import java.time.Instant;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class InsightScanAnalysisAccumulator implements StatisticsAccumulator<ScanAnalysisMountResult, ScanAnalysisMountResult>
{
	private final TreePath mountPoint;
	private final BasicSelectionModel selectionModel;
	private final SelectionModel vssSelectionsModel;
	/**
	 * Feature type to component to selection model; isIncludedVssService searches it only after
	 * the combined VSS model has accepted an item.
	 */
	private final Map<FeatureType, Map<VssWriterComponentId, BasicSelectionModel>> vssSelectionsFeatureMap;
	private final ScanAnalysisMountAccumulator total;
	/**
	 * Pre-filled with one accumulator per Authority value, so the lookup in addItem always finds
	 * an entry.
	 */
	private final Map<Authority, ScanAnalysisMountAccumulator> excludedByMap;
	private final ScanAnalysisMountAccumulator selected;
	private final InsightScanFeaturesMountAccumulator featuresMountAccumulator;
	private Instant startTime;
	private TreePath lastPath;
	private ScanAnalysisMountInfo mountInfo;

	public InsightScanAnalysisAccumulator(TreePath mountPoint,
										  BasicSelectionModel selectionModel,
										  SelectionModel vssSelectionsModel,
										  Map<FeatureType, Map<VssWriterComponentId, BasicSelectionModel>> vssSelectionsFeatureMap)
	{
		this.mountPoint = mountPoint;
		this.selectionModel = selectionModel;
		this.vssSelectionsModel = vssSelectionsModel;
		this.vssSelectionsFeatureMap = vssSelectionsFeatureMap;
		// Removes FSR from the caller's own map, so FSR components are never matched and the
		// passed map must support removal.
		vssSelectionsFeatureMap.remove(FeatureType.FSR);
		total = new ScanAnalysisMountAccumulator();
		excludedByMap = Stream.of(Authority.values()).collect(Collectors.toMap(a -> a, a -> new ScanAnalysisMountAccumulator()));
		selected = new ScanAnalysisMountAccumulator();
		featuresMountAccumulator = new InsightScanFeaturesMountAccumulator();
	}

	public boolean isIncluded(SelectionItem item)
	{
		// Only a definite Yes counts for items, whereas the node overload accepts any result other
		// than No.
		return selectionModel.isIncluded(item) == InclusionResult.Yes;
	}

	/**
	 * Checks whether this Vss Item is included in the vss services selection and, if so, which feature component includes it
	 * @param item vss item
	 * @return vss item identifier, or empty if not included
	 */
	public Optional<InsightFeatureItem> isIncludedVssService(SelectionItem item)
	{
		// The combined model acts as a gate; when it says Yes, the first component in the map's
		// iteration order whose own model says Yes wins, and if none does the result is empty.
		if (vssSelectionsModel.isIncluded(item) == InclusionResult.Yes)
		{
			for (Map.Entry<FeatureType, Map<VssWriterComponentId, BasicSelectionModel>> feature : vssSelectionsFeatureMap.entrySet())
			{
				for (Map.Entry<VssWriterComponentId, BasicSelectionModel> component : feature.getValue().entrySet())
				{
					if (component.getValue().isIncluded(item) == InclusionResult.Yes)
					{
						return Optional.of(new InsightFeatureItem(feature.getKey(), component.getKey()));
					}
				}
			}
		}

		return Optional.empty();
	}

	public Optional<Authority> isItemExcluded(SelectionItem item)
	{
		// Only a recorded selection state that says No yields an authority; items with no recorded
		// state return empty.
		Optional<ItemSelection> selectionState = selectionModel.getSelectionState(item);
		if (selectionState.isPresent() && selectionState.get().isIncluded() == InclusionResult.No)
		{
			return Optional.of(selectionState.get().getAuthority());
		}
		return Optional.empty();
	}

	private boolean isIncluded(SelectionNode node)
	{
		// Nodes count as included for any result other than No.
		return selectionModel.isIncluded(node) != InclusionResult.No;
	}

	public void addItem(ScanItem item, Optional<Authority> excludeAuthority)
	{
		lastPath = item.getPath();
		total.addItem(item);

		SelectionItem selectionItem = new SelectionItem(item.getPath(), item.getLastModified());

		if (isIncluded(selectionItem))
		{
			selected.addItem(item);
		}
		else
		{
			// An item that is neither included nor given an authority is counted only in the
			// total.
			excludeAuthority.ifPresent(authority -> excludedByMap.get(authority).addItem(item));
		}
	}

	public static String getExtension(String name)
	{
		// Takes the text after the last dot: "a.tar.gz" gives "gz", while "README" and "file."
		// both give an empty string.
		int index = name.lastIndexOf('.');

		if (index < 0)
		{
			return "";
		}

		return name.substring(index + 1);
	}

	public void addNode(ScanNode node)
	{
		lastPath = node.getPath();
		total.addNode();

		if (isIncluded(new SelectionNode(node.getPath())))
		{
			selected.addNode();
		}
	}

	public void addNodeLink(ScanNodeLink node)
	{
		lastPath = node.getPath();
		// Links are counted as ordinary nodes, in both the total and the selected tally.
		total.addNode();

		if (isIncluded(new SelectionNode(node.getPath())))
		{
			selected.addNode();
		}
	}
	public void addError(ScanError error)
	{
		lastPath = error.getPath();
		// Errors go only into the total and never change the selected or excluded counts.
		total.addError();
	}

	public void start()
	{
		startTime = Instant.now();
	}

	public void stop()
	{
		// Throws IllegalStateException if start was never called; stop records nothing, and each
		// snapshot measures elapsed time up to the moment it is taken.
		Preconditions.checkState(startTime != null);
	}

	public void setLastPath(TreePath path)
	{
		lastPath = path;
	}

	public void setMountInfo(ScanAnalysisMountInfo mountInfo)
	{
		this.mountInfo = mountInfo;
	}

	@Override
	public ScanAnalysisMountResult toResult()
	{
		// Final result: the path argument is null, so no current position is reported.
		return toResult(null);
	}

	@Override
	public ScanAnalysisMountResult toProgress()
	{
		return toResult(lastPath);
	}

	public void addFeatureItem(InsightFeatureItem vssItem, long itemSize)
	{
		featuresMountAccumulator.addItem(vssItem, itemSize);
	}

	private ScanAnalysisMountResult toResult(TreePath lastPath)
	{
		// Every authority appears in the result, including those with zero counts, because
		// excludedByMap was pre-filled.
		Map<Authority, ScanAnalysisMountCounts> excludedByCounts = excludedByMap
				.entrySet()
				.stream()
				.collect(Collectors.toMap(
						Map.Entry::getKey,
						e -> e.getValue().toCounts()));

		return new ScanAnalysisMountResult(
				mountPoint,
				startTime,
				executionTime(),
				lastPath,
				total.toCounts(),
				excludedByCounts,
				selected.toCounts(),
				mountInfo,
				featuresMountAccumulator.toCounts());
	}

	private long executionTime()
	{
		// Zero before start is called; otherwise milliseconds from start to now, e.g. a start at
		// 10000 and a snapshot at 12500 gives 2500.
		return startTime == null ? 0 : Instant.now().toEpochMilli() - startTime.toEpochMilli();
	}
}
