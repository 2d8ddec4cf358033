/*
 * For one writer, compares the selected component paths with a live VSS tree and reports what is
 * offline to a handler. If the writer's class id is missing from the tree, all of its selected
 * components are reported together through offlineWriter, and nothing is reported if none were
 * selected. Otherwise, each selected component not found among the toolkit's online writers is
 * reported through offlineComponent.
 */
package com.jalvelio.service.systemstate;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.vss.model.VssTreeWriterModel;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

class SystemStateOfflineEntityCalculator {

	private final SystemStatePathSupport pathSupport;
	private final SystemStateVssToolkit vssToolkit;
	private final WriterPath writerPath;


	SystemStateOfflineEntityCalculator(SystemStatePathSupport pathSupport, SystemStateVssToolkit vssToolkit, WriterPath writerPath) {
		this.pathSupport = pathSupport;
		this.vssToolkit = vssToolkit;
		this.writerPath = writerPath;
	}

	public void calculate(
		VssTreeModel vssTreeModel,
		Set<TreePath> selectedComponents,
		SystemStateOfflineEntityHandler offlineEntityHandler) {

		// The writer is looked up by its class id.
		Optional<VssTreeWriterModel> writer = vssTreeModel.findWriterById(writerPath.getClassId());

		// Keeps selections whose root starts with this writer's selection path and drops paths
		// that pathSupport cannot map; the set removes duplicates.
		Set<ComponentPath> componentPathSet =
			selectedComponents.stream()
				.filter(c -> c.getRoot().startsWith(writerPath.toSelectionPath()))
				.map(pathSupport::getComponentPath)
				.filter(Optional::isPresent)
				.map(Optional::get)
				.collect(Collectors.toSet());

		if (!writer.isPresent()) {
			if (!componentPathSet.isEmpty())
				offlineEntityHandler.offlineWriter(writerPath, componentPathSet);

			return;
		}

		// Components are then searched across all online writers, not only the one matched by
		// class id.
		List<Writer> onlineWriters = vssToolkit.getWriters(vssTreeModel);

		// Process missing components.
		componentPathSet.stream()
			.filter(componentPath -> !isComponentFound(onlineWriters, componentPath))
			.forEach(offlineEntityHandler::offlineComponent);

	}

	/**
	 * Linear scan that compares ComponentPath equality against every component of every online
	 * writer.
	 */
	private boolean isComponentFound(List<Writer> onlineWriters, ComponentPath selectedPath) {
		for (Writer onlineWriter : onlineWriters)
			for (Component onlineComponent : onlineWriter.getComponents())
				if (onlineComponent.getPath().equals(selectedPath))
					return true;

		return false;
	}

}
