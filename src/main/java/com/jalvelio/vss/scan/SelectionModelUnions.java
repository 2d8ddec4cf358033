/*
 * Finds where the explicit inclusions in a source model's ShadowCopyFeature layer overlap a target
 * selection model. A private visitor walks that layer, asks the target about each path with a
 * non-exclusion rule, counts item and node overlaps, and logs each overlapping path at warn level
 * with the caller's key. After the walk, reportUnions turns each non-zero count into one warning
 * issue for the handler. All message keys are supplied by the caller, so one class serves
 * different kinds of report.
 */
package com.jalvelio.vss.scan;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.Filter;
import com.jalvelio.selection.InclusionEntry;
import com.jalvelio.selection.InclusionEntryVisitor;
import com.jalvelio.selection.InclusionItem;
import com.jalvelio.selection.InclusionNode;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.ItemNameFilter;
import com.jalvelio.selection.ItemRuleType;
import com.jalvelio.selection.NodeRuleType;
import com.jalvelio.selection.SelectionItem;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.SelectionNode;
import com.jalvelio.selection.StandardSelectionVisitor;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import java.io.File;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelectionModelUnions {

  private static final Logger LOGGER = LoggerFactory.getLogger(SelectionModelUnions.class);

  private final StringResource strRes;

  public SelectionModelUnions(StringResource strRes)
  {
    this.strRes = strRes;
  }

  public void reportUnions(BasicSelectionModel sourceSelectionModel,
                           SelectionModel targetSelectionModel,
                           String itemUnionKey,
                           String nodeUnionKey,
                           IssueHandler issueHandler,
                           String issueItemKey,
                           String issueNodeKey)
  {
    UnionSelectionVisitor visitor = new UnionSelectionVisitor(targetSelectionModel, itemUnionKey, nodeUnionKey);
    // Only the ShadowCopyFeature authority layer is traversed; rules in other layers are never
    // compared.
    sourceSelectionModel.getLayer(Authority.ShadowCopyFeature).traverse(visitor);
    // The counters are read after the traversal has finished, so they hold the totals for the
    // whole layer.
    handleUnionIssues(visitor.unionsItemCount, issueItemKey, visitor.unionsNodeCount, issueNodeKey, issueHandler);
  }

  private void handleUnionIssues(int itemCount, String itemsUnionKey, int nodeCount,
                                 String nodesUnionKey, IssueHandler issueHandler)
  {
    // At most two issues are raised, one per kind, each carrying its count as a string; a zero
    // count raises nothing.
    if (itemCount > 0) {
      Issue issue = Issue.warning(itemsUnionKey, String.valueOf(itemCount));
      LOGGER.debug(issue.format(strRes));
      issueHandler.handle(issue);
    }
    if (nodeCount > 0) {
      Issue issue = Issue.warning(nodesUnionKey, String.valueOf(nodeCount));
      LOGGER.debug(issue.format(strRes));
      issueHandler.handle(issue);
    }
  }

  private class UnionSelectionVisitor implements StandardSelectionVisitor {

    private final SelectionModel targetSelectionModel;
    private final String itemUnionKey;
    private final String nodeUnionKey;

    /**
     * A new visitor is made for every reportUnions call, so the counts start at zero each time.
     */
    int unionsNodeCount = 0;
    int unionsItemCount = 0;

    private UnionSelectionVisitor(SelectionModel targetSelectionModel,
                                  String itemUnionKey,
                                  String nodeUnionKey)
    {
      this.targetSelectionModel = targetSelectionModel;
      this.itemUnionKey = itemUnionKey;
      this.nodeUnionKey = nodeUnionKey;
    }

    @Override
    public void visitGlobal(Filter exclusionFilter)
    {
      // Global filters are not checked.
    }

    @Override
    public void visit(TreePath path, Optional<ItemRuleType> ruleType)
    {
      // An absent rule type, Exclusion and FilterExclusion are all skipped.
      if (!ruleType.isPresent()
          || ruleType.get().equals(ItemRuleType.Exclusion)
          || ruleType.get().equals(ItemRuleType.FilterExclusion))
      {
        // Only explicit inclusion rules are checked against the target selection.
        return;
      }

      // Yes and Maybe both count as overlap, so an item the target only might include is still
      // reported.
      switch (targetSelectionModel.isIncluded(new SelectionItem(path, Long.MAX_VALUE))) {
      case No:
        break;
      case Yes:
      case Maybe:
        ++unionsItemCount;
        logWarning(itemUnionKey, path);
        break;
      }
    }

    @Override
    public void visit(TreePath path, Optional<NodeRuleType> ruleType,
                      Iterable<ItemNameFilter> exclusionFilters,
                      final Iterable<ItemNameFilter> inclusionFilters)
    {
      SelectionNode node = new SelectionNode(path);
      // A node with its own non-exclusion rule is judged as a whole node.
      if (ruleType.isPresent() && !ruleType.get().equals(NodeRuleType.Exclusion)) {
        switch (targetSelectionModel.isIncluded(node)) {
        case No:
          break;
        case Yes:
        case Maybe:
          ++unionsNodeCount;
          logWarning(nodeUnionKey, path);
          break;
        }
      } else if (!Iterables.isEmpty(inclusionFilters)) {
        InclusionResult inclusionResult = targetSelectionModel.isIncluded(node);
        // Yes means the target takes the whole node, so it counts as one node overlap without
        // looking at individual items.
        if (InclusionResult.Yes == inclusionResult) {
          ++unionsNodeCount;
          logWarning(nodeUnionKey, path);
        } else if (InclusionResult.Maybe == inclusionResult) {
          // For Maybe, the target's inclusion roots below this path are scanned and each item
          // whose name matches an inclusion filter counts as an item overlap.
          SelectionModel relativeSelectionModel = targetSelectionModel.getRelativeSelectionModel(path);
          for (InclusionEntry inclusionEntry : relativeSelectionModel.listInclusionRoots()) {
            inclusionEntry.accept(new InclusionEntryVisitor() {

              @Override
              public void visit(InclusionItem item)
              {
                final TreePath itemPath = item.getPath();
                String name = itemPath.getName();
                for (ItemNameFilter inclusionFilter : inclusionFilters) {
                  // A recursive inclusion filter causes an IllegalStateException.
                  Preconditions.checkState(!inclusionFilter.isRecursive(), "Feature selection checks do not support recursive filters");
                  if (inclusionFilter.getPattern().isMatch(name)) {
                    ++unionsItemCount;
                    logWarning(itemUnionKey, path.append(itemPath));
                    // Stops at the first matching filter, so one item is counted once however many
                    // filters match its name.
                    break;
                  }
                }
              }

              @Override
              public void visit(InclusionNode node)
              {
                // only concerned with items
                return;
              }}
            );
          }
        }
      }
    }

    @Override
    public void leaveNode() {}

    private void logWarning(String unionKey, TreePath path)
    {
      // The reported path is joined with the platform file separator.
      LOGGER.warn(strRes.format(unionKey, path.getFullPath(Joiner.on(File.separatorChar))));
    }

  }

}
