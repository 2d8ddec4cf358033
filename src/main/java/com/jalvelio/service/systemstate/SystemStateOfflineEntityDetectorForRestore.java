/*
 * Checks the given writers against the live VSS tree before a restore and turns offline writers
 * into warnings. Each writer's restore involvement is read from the instance metadata in the VSS
 * tree passed to the constructor. A restore handler then uses it to decide whether an offline
 * writer produces an issue; offline components produce none. The result carries only the issues.
 */
package com.jalvelio.service.systemstate;

import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.vss.VssOfflineEntityDetector;
import com.jalvelio.vss.VssOfflineEntityResult;
import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.vss.model.VssTreeWriterInstanceModel;
import com.jalvelio.vss.model.VssTreeWriterModel;
import com.jalvelio.vsstypes.VssWriterMetadata;
import com.jalvelio.vsstypes.VssWriterMetadataRestoreMethod;
import com.jalvelio.vsstypes.VssWriterRestoreInvolvementType;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public class SystemStateOfflineEntityDetectorForRestore implements VssOfflineEntityDetector {

	private final SystemStatePathSupport pathSupport;
	private final SystemStateVssToolkit vssToolkit;
	private final List<Writer> writers;
	/**
	 * Separate from the live model passed to detect; it is read only to look up restore
	 * involvement.
	 */
	private final VssTreeModel vssTreeModel;

	SystemStateOfflineEntityDetectorForRestore(
		SystemStatePathSupport pathSupport,
		SystemStateVssToolkit vssToolkit,
		List<Writer> writers,
		VssTreeModel vssTreeModel) {

		this.pathSupport = pathSupport;
		this.vssToolkit = vssToolkit;
		this.writers = writers;
		this.vssTreeModel = vssTreeModel;
	}

	@Override
	public VssOfflineEntityResult detect(VssTreeModel liveModel, Set<TreePath> selectedComponents) {

		List<Issue> issues = Lists.newArrayList();

		for (Writer writer : writers) {
			VssWriterRestoreInvolvementType restoreInvolvementType =
				getRestoreInvolvementType(writer.getClassId());

			SystemStateOfflineEntityCalculator calculator =
				new SystemStateOfflineEntityCalculator(pathSupport, vssToolkit, writer.getPath());
			// Every writer's handler appends to the same issues list.
			calculator.calculate(
				liveModel,
				selectedComponents,
				new SystemStateOfflineEntityHandlerForRestore(issues, restoreInvolvementType)
			);
		}

		return new VssOfflineEntityResult(issues);
	}

	/**
	 * The first instance whose metadata has a restore method decides the result. A writer missing
	 * from the tree, or with no such instance, gives VSS_WRE_UNDEFINED.
	 */
	private VssWriterRestoreInvolvementType getRestoreInvolvementType(UUID writerClassId) {

		return vssTreeModel.findWriterById(writerClassId)
			.map(VssTreeWriterModel::getInstances)
			.orElseGet(Collections::emptyList)
			.stream()
			.map(VssTreeWriterInstanceModel::getMetadata)
			.map(VssWriterMetadata::getRestoreMethod)
			.filter(Optional::isPresent)
			.map(Optional::get)
			.map(VssWriterMetadataRestoreMethod::getWriterRestoreInvolvement)
			.findFirst()
			.orElse(VssWriterRestoreInvolvementType.VSS_WRE_UNDEFINED);
	}
}
