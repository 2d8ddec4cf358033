/*
 * Runs the offline calculation for each writer of the input model against the live VSS tree and
 * gathers the outcome into one VssOfflineEntityResult. For each writer, three handlers receive
 * every event in order. The first records the writer's class id when the writer is offline. The
 * second adds issues to the shared list. The third fills the writer's inclusion-model map using
 * the last backup model and the retention policy. Each writer's map, even an empty one, is stored
 * under its class id.
 */
package com.jalvelio.service.systemstate;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.selection.InclusionModel;
import com.jalvelio.vss.VssOfflineEntityDetector;
import com.jalvelio.vss.VssOfflineEntityResult;
import com.jalvelio.vss.model.VssTreeModel;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * Detects component changes and creates corresponding notifications and selection modifications.
 */
public class SystemStateOfflineEntityDetectorForBackup implements VssOfflineEntityDetector {

	private final StringResource strRes;
	private final SystemStatePathSupport pathSupport;
	private final SystemStateVssToolkit vssToolkit;
	private final SystemStateModel inputModel;
	/**
	 * Queried once per writer in detect.
	 */
	private final Supplier<Optional<SystemStateModel>> lastBackupModel;
	private final SystemStateOfflineRetentionPolicy offlineRetentionPolicy;


	SystemStateOfflineEntityDetectorForBackup(
		StringResource strRes,
		SystemStatePathSupport pathSupport,
		SystemStateVssToolkit vssToolkit,
		SystemStateModel inputModel,
		Supplier<Optional<SystemStateModel>> lastBackupModel,
		SystemStateOfflineRetentionPolicy offlineRetentionPolicy) {

		this.strRes = strRes;
		this.pathSupport = pathSupport;
		this.vssToolkit = vssToolkit;
		this.inputModel = inputModel;
		this.lastBackupModel = lastBackupModel;
		this.offlineRetentionPolicy = offlineRetentionPolicy;
	}

	public VssOfflineEntityResult detect(
		VssTreeModel liveModel,
		Set<TreePath> selectedComponents
	) {
		List<Issue> issues = Lists.newArrayList();
		// Guava's builder rejects duplicate keys at build, so two writers with the same class id
		// make build fail.
		ImmutableMap.Builder<UUID, Map<TreePath, InclusionModel>> builder = ImmutableMap.builder();
		// Filled by the onOfflineWriter handler with the class ids of writers missing from the
		// live tree.
		Set<UUID> offlineWriterClassIds = Sets.newHashSet();

		for (Writer writer : inputModel.getWriters()) {

			Map<TreePath, InclusionModel> offlineModels = Maps.newHashMap();

			List<SystemStateOfflineEntityHandler> handlers = Lists.newArrayList();
			// The lambda ignores the component paths and records only the class id of the writer
			// being processed.
			handlers.add(SystemStateOfflineEntityHandler.onOfflineWriter(paths -> offlineWriterClassIds.add(writer.getClassId())));
			handlers.add(new SystemStateOfflineEntityIssueHandlerForBackup(strRes, offlineRetentionPolicy, writer, issues));
			// Each writer gets its own handler writing into that writer's offlineModels map.
			handlers.add(new SystemStateOfflineEntityInclusionHandlerForBackup(offlineRetentionPolicy, lastBackupModel.get(), offlineModels));

			SystemStateOfflineEntityCalculator calculator =
				new SystemStateOfflineEntityCalculator(pathSupport, vssToolkit, writer.getPath());

			// fromList forwards each event to the three handlers in the order they were added.
			calculator.calculate(liveModel, selectedComponents, SystemStateOfflineEntityHandler.fromList(handlers));

			builder.put(writer.getClassId(), offlineModels);
		}

		return new VssOfflineEntityResult(issues, offlineWriterClassIds, builder.build());
	}

}
