/*
 * Finds how deep the selected inclusion roots agree, as the index of their last shared path
 * element. It reads the roots once, at construction, into a list that both methods use.
 * calculateMinPointOfDivergence removes the longest root from that list, so restoreFromMount must
 * be asked first and the calculation made only once.
 */
package com.jalvelio.restore;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.selection.InclusionEntry;
import com.jalvelio.selection.basic.BasicSelectionModel;

import java.util.Comparator;
import java.util.List;
import java.util.function.BiFunction;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.StreamSupport;

/**
 * Calculates the point of divergence of the selected inclusion roots, i.e. the index of the last
 * path element shared by all of them, used to restore into a minimal folder structure.
 */
class MinimalPathPointOfDivergenceCalculator {

    private final List<TreePath> treePathList;
    private final TreePath mountPath;

    MinimalPathPointOfDivergenceCalculator(BasicSelectionModel selectionModel, TreePath mountPath) {
        this.mountPath = mountPath;
        treePathList = StreamSupport.stream(selectionModel.listInclusionRoots().spliterator(), false).map(InclusionEntry::getPath).collect(Collectors.toList());
    }

    /**
     * With one root, the result is the index of its last element. Otherwise each remaining root is
     * compared with the longest one from index 1 up to the current bound, and the first mismatch
     * is kept. For a/b/c/d and a/b/x the mismatch is at 2, which gives 1, the index of b.
     */
    int calculateMinPointOfDivergence() {
        if (treePathList.size() == 1) {
            TreePath singlePath = treePathList.get(0);
            return singlePath.getElementCount() - 1;
        } else {
            TreePath longestPath = treePathList.stream().max(Comparator.comparing(TreePath::getElementCount)).orElse(treePathList.get(0));
            treePathList.remove(longestPath);

            BiFunction<Integer, TreePath, Integer> pointOfDivergenceFunction = (currentPointOfDivergence, path) ->
                    IntStream.range(1, currentPointOfDivergence + 1).filter(i -> !(longestPath.elementAt(i).equals(path.elementAt(i))))
                            .findFirst().orElse(currentPointOfDivergence);

            return treePathList.stream().reduce(longestPath.getElementCount(), pointOfDivergenceFunction, (a, b) -> a) - 1;
        }
    }

    boolean restoreFromMount() {
        return treePathList.size() == 1 && treePathList.get(0).equals(mountPath);
    }
}
