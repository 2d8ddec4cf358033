/*
 * Runs the shared offline calculation for a restore with one handler that only collects issues,
 * and returns those issues as the result; no offline writer ids or inclusion models are reported.
 */
package com.jalvelio.sql;

import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.vss.VssOfflineEntityDetector;
import com.jalvelio.vss.VssOfflineEntityResult;
import com.jalvelio.vss.model.VssTreeModel;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

public class SqlOfflineEntityDetectorForRestore implements VssOfflineEntityDetector {
  private final SqlPathSupport sqlPathSupport;

  public SqlOfflineEntityDetectorForRestore(SqlPathSupport sqlPathSupport) {
    this.sqlPathSupport = sqlPathSupport;
  }

  @Override
  public VssOfflineEntityResult detect(VssTreeModel liveModel, Set<TreePath> selectedComponents) {

    List<Issue> issues = Lists.newArrayList();
    SqlOfflineEntityCalculator calculator = new SqlOfflineEntityCalculator(sqlPathSupport);
    // A fresh issue list and calculator are built per call, so separate calls share no state.
    calculator.calculate(liveModel, selectedComponents, new SqlOfflineEntityHandlerForRestore(issues));

    return new VssOfflineEntityResult(issues);
  }
}
