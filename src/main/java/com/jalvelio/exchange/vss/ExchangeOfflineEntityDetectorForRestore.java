/*
 * Runs offline detection for a restore and reports only issues. The restore handler adds one fatal
 * issue when the writer is missing and ignores single offline databases, so the result holds at
 * most one issue.
 */
package com.jalvelio.exchange.vss;

import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.vss.VssOfflineEntityDetector;
import com.jalvelio.vss.VssOfflineEntityResult;
import com.jalvelio.vss.model.VssTreeModel;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

public class ExchangeOfflineEntityDetectorForRestore implements VssOfflineEntityDetector {

    private final ExchangePathSupport pathSupport;
    private final ExchangeVssToolkit vssToolkit;

    public ExchangeOfflineEntityDetectorForRestore(ExchangePathSupport pathSupport, ExchangeVssToolkit vssToolkit) {
        this.pathSupport = pathSupport;
        this.vssToolkit = vssToolkit;
    }

    @Override
    public VssOfflineEntityResult detect(VssTreeModel liveModel, Set<TreePath> selectedComponents) {

        List<Issue> issues = Lists.newArrayList();

        // A new calculator per call and no state kept between calls.
        ExchangeOfflineEntityCalculator calculator = new ExchangeOfflineEntityCalculator(pathSupport, vssToolkit);
        calculator.calculate(liveModel, selectedComponents, new ExchangeOfflineEntityHandlerForRestore(issues));

        return new VssOfflineEntityResult(issues);
    }

}
