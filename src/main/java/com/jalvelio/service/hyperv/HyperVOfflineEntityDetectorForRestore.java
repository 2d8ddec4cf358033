/*
 * Offline detection for restore. Only a missing Hyper-V writer counts, and it becomes a fatal
 * issue; offline host components and virtual machines are ignored by the handler.
 */
package com.jalvelio.service.hyperv;

import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.vss.VssOfflineEntityDetector;
import com.jalvelio.vss.VssOfflineEntityResult;
import com.jalvelio.vss.model.VssTreeModel;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

public class HyperVOfflineEntityDetectorForRestore implements VssOfflineEntityDetector {

    private final HyperVPathSupport pathSupport;
    private final HyperVVssToolkit vssToolkit;

    HyperVOfflineEntityDetectorForRestore(
            HyperVPathSupport pathSupport,
            HyperVVssToolkit vssToolkit) {

        this.pathSupport = pathSupport;
        this.vssToolkit = vssToolkit;
    }

    @Override
    public VssOfflineEntityResult detect(VssTreeModel liveModel, Set<TreePath> selectedComponents) {

        final List<Issue> issues = Lists.newArrayList();

        // A new calculator is built on each call from the path support and toolkit given to this
        // detector.
        final HyperVOfflineEntityCalculator calculator = new HyperVOfflineEntityCalculator(pathSupport, vssToolkit);

        calculator.calculate(
                liveModel,
                selectedComponents,
                new HyperVOfflineEntityHandlerForRestore(issues));

        // Only issues are returned, with no offline writer ids or inclusion models.
        return new VssOfflineEntityResult(issues);
    }
}
