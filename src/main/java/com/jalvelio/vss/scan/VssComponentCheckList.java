/*
 * Combines several component checks into one, fanning each call out to every contained check in
 * the order the collection supplied them.
 */
package com.jalvelio.vss.scan;

import com.jalvelio.common.treepath.TreePath;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

class VssComponentCheckList implements VssComponentCheck {

    private final ImmutableList<VssComponentCheck> checks;

    VssComponentCheckList(Collection<VssComponentCheck> vssComponentChecks) {
        // Copied so that later changes to the caller's collection do not alter this list; Guava's
        // copy rejects null elements.
        checks = ImmutableList.copyOf(vssComponentChecks);
    }

    @Override
    public ItemCheck getItemCheck(TreePath itemPath) {
        List<ItemCheck> itemChecks = checks.stream()
                .map(itemCheckFactory -> itemCheckFactory.getItemCheck(itemPath))
                .collect(Collectors.toList());

        // The empty case arises only when there are no checks at all. Otherwise the combined check
        // runs every item check, including empty ones, on the same path buffer arguments.
        return itemChecks.isEmpty() ? ItemCheck.EMPTY :
                (pathBuf, pathBufOfs, pathBufLen) -> itemChecks
                        .forEach(itemCheck -> itemCheck.check(pathBuf, pathBufOfs, pathBufLen));
    }

    @Override
    public void initialise(Map<TreePath, Function<TreePath, TreePath>> mountPointRedirectionMap) {
        checks.forEach(
                writerCheckService -> writerCheckService.initialise(mountPointRedirectionMap));
    }

    @Override
    public boolean completeCheck() {
        // The reduction consumes every element, so each check's completeCheck runs even after one
        // returns false; for results true, false, true the answer is false.
        return checks.stream()
                .map(VssComponentCheck::completeCheck)
                .reduce((leftResult, rightResult) -> leftResult && rightResult) // combine all checks
                .orElse(true); // return true if the list is empty
    }

    @Override
    public void release() {
        checks.forEach(VssComponentCheck::release);
    }
}
