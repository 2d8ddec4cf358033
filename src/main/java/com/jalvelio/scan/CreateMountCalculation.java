/*
 * Contract for creating an accumulator for one mount point of a volume under a selection spec, and
 * for obtaining that volume's tree entry system for a path prefix and a path-mapping function.
 */
package com.jalvelio.scan;

import com.jalvelio.StatisticsAccumulator;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.disk.TreeEntrySystem;
import com.jalvelio.selection.SelectionSpec;

import java.util.function.Function;

public interface CreateMountCalculation<ACCUMULATOR extends StatisticsAccumulator> {
    ACCUMULATOR createMountPointAccumulator(Volume volume, TreePath mountPoint, SelectionSpec selectionSpec);

    TreeEntrySystem getVolumeTreeEntrySystem(Volume volume, TreePath treePrefix, Function<TreePath, TreePath> pathMapper);
}
