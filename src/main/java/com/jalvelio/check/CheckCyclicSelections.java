package com.jalvelio.check;

import com.jalvelio.common.Pair;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.SelectionNode;
import com.jalvelio.settings.BooleanSetting;
import com.jalvelio.settings.SettingStore;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Checks for cyclic selections. A selection is cyclic when a selected mount point contains another
 * mount point which, following mounts across volumes, eventually leads back to a volume already
 * on the path. Each cycle found is raised as a fatal issue.
 * <p>
 * This algorithm examines every other mount for every mount and then recurses for each possible
 * combination to determine if a cycle would exist. Only actual mounts are examined, not all of
 * the directories in a backup source.
 */
public class CheckCyclicSelections implements Check
{
    /**
     * Setting this to true makes check() return an empty list without examining any mounts.
     */
    private static final BooleanSetting disableCyclicSelectionsCheckSetting = new BooleanSetting(
            "disable.cyclic.selections.check", false);

    /**
     * Joins tree path segments with the platform separator when formatting each hop of a reported
     * cycle.
     */
    private final Joiner joiner = Joiner.on(File.separator);

    private final boolean disabled;

    public CheckCyclicSelections(final SettingStore settingStore)
    {
        this.disabled = disableCyclicSelectionsCheckSetting.getValue(settingStore);
    }

    /**
     * Leaves the check enabled without consulting a setting store; reached only through
     * createForTests().
     */
    private CheckCyclicSelections()
    {
        this.disabled = false;
    }

    @VisibleForTesting
    public static CheckCyclicSelections createForTests()
    {
        return new CheckCyclicSelections();
    }

    @Override
    public List<Issue> check(final SelectionModel selectionModel, final Iterable<Volume> volumes)
    {
        final List<Issue> issues = Lists.newArrayList();
        if (disabled)
            return issues;

        // Each entry pairs a volume name with one of its mount paths. Every search loop walks this
        // whole list, so the cost grows with the square of the mount count per level of recursion.
        final List<Pair<String, TreePath>> mountPoints = new LinkedList<>();
        for (Volume volume : volumes)
            for (Volume.MountPoint mnt : volume.getMountPoints())
                mountPoints.add(new Pair<>(volume.getName(), mnt.getTreePath()));

        search(selectionModel, mountPoints, issues);

        return issues;
    }

    private void search(final SelectionModel selectionModel, final List<Pair<String, TreePath>> mountPoints, final List<Issue> issues)
    {
        for (final Pair<String, TreePath> mount1 : mountPoints)
        {
            // Mounts whose subtree has no inclusion roots cannot start a cycle, so they are
            // skipped before the inner loop.
            final SelectionModel model = selectionModel.getRelativeSelectionModel(mount1.getRight());
            if (!model.hasInclusionRoots())
                continue;

            for (final Pair<String, TreePath> mount2 : mountPoints)
            {
                // Pair equality decides this, so two entries with the same volume name and path
                // are treated as one mount.
                if (mount1.equals(mount2)) continue; // skip the mount itself
                // it's ancestor of and we are selected for backup?
                if (mount1.getRight().isAncestorOf(mount2.getRight()) && model.isIncluded(new SelectionNode(mount2.getRight())) != InclusionResult.No)
                {
                    // the same volume issue is much simpler and so gets its own message
                    if (mount1.getLeft().equals(mount2.getLeft()))
                    {
                        // A selected mount nested under another mount of the same volume is
                        // reported at once, without recursion.
                        issues.add(Issue.fatal("detected.a.cyclic.selection.0.and.1", new String[]{
                                mount1.getLeft() + " -> " + mount1.getRight(),
                                mount2.getLeft() + " -> " + mount2.getRight()
                        }));
                        // Only the first same-volume nesting is reported for mount1; the remaining
                        // mount2 candidates for it are not examined.
                        break;
                    }
                    else
                    {
                        // The path starts with both mounts so neither is revisited during the
                        // recursion below.
                        final ArrayList<Pair<String, TreePath>> traversedPath = Lists.newArrayList(mount1, mount2);
                        traverseOutgoingMountsForVolume(traversedPath, mountPoints, issues, mount2);
                    }
                }
            }
        }
    }

    // we look only for CROSS volume traversals. For each volume, find all outgoing mounts from that
    // volume and traverse them, then check down to see if ANY of them eventually traverse back.
    private void traverseOutgoingMountsForVolume(final List<Pair<String, TreePath>> traversed, final List<Pair<String, TreePath>> mountPoints, final List<Issue> issues, final Pair<String, TreePath> parentVolume)
    {
        // find all not yet traversed mounts for the passed volume
        for (final Pair<String, TreePath> mount : mountPoints)
        {
            // Skipping mounts already on the path stops the recursion from looping forever on a
            // real cycle.
            if (traversed.contains(mount)) continue;
            if (parentVolume.getLeft().equals(mount.getLeft()))
            {
                final ArrayList<Pair<String, TreePath>> childTraversedPath = Lists.newArrayListWithCapacity(traversed.size() + 1);
                childTraversedPath.addAll(traversed);
                childTraversedPath.add(mount);
                // Stops at the first cycle found below this volume, so at most one cycle is
                // reported per branch.
                if (traverseDescendantMounts(childTraversedPath, mountPoints, issues, mount))
                {
                    // cycle was detected below mount from any recursed call, we can stop now
                    return;
                }
            }
        }
    }

    /**
     * Returns true only when a cycle is detected directly under parentMount. Cycles found deeper
     * are added to issues, but a false return here lets the caller keep searching.
     */
    private boolean traverseDescendantMounts(final List<Pair<String, TreePath>> traversed, final List<Pair<String, TreePath>> mountPoints, final List<Issue> issues, final Pair<String, TreePath> parentMount)
    {
        for (Pair<String, TreePath> mount : mountPoints)
        {
            if (traversed.contains(mount)) continue;

            if (parentMount.getRight().isAncestorOf(mount.getRight()))
            {
                // have we seen this volume earlier on the path?
                for (int i = 0; i < traversed.size() - 1; i++)
                {
                    // The last entry is parentMount itself, so the loop skips it and matches only
                    // volumes seen earlier on the path.
                    if (traversed.get(i).getLeft().equals(mount.getLeft()))
                    {
                        // The traversed list is mutated here. The caller built it as a fresh copy,
                        // so sibling branches are unaffected.
                        traversed.add(mount); // show all traversed, including final
                        // we have a cycle!
                        issues.add(Issue.fatal("detected.a.cyclic.selection.0", new String[] { Arrays.deepToString(Lists.transform(traversed, new Function<Pair<String, TreePath>, Object>()
                        {
                            @Nonnull
                            @Override
                            public String apply(@Nullable final Pair<String, TreePath> input)
                            {
                                // Lists.transform never passes null for these non-null pairs. The
                                // guard only satisfies the @Nonnull contract.
                                if (input == null) return "";
                                return input.getLeft() + ":" + input.getRight().getFullPath(joiner);
                            }
                        }).toArray()) }));
                        return true;
                    }
                }
                // continue with the outgoing mounts of the descendant mount's volume
                final ArrayList<Pair<String, TreePath>> childTraversedPath = Lists.newArrayListWithCapacity(traversed.size() + 1);
                childTraversedPath.addAll(traversed);
                childTraversedPath.add(mount);
                traverseOutgoingMountsForVolume(childTraversedPath, mountPoints, issues, mount);
            }

        }
        return false;
    }
}
