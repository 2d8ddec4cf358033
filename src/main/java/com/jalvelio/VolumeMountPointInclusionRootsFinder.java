/*
 * Works out, for each volume, which inclusion roots of a selection must be scanned and under which
 * of its mount points. find first adds a node root for every selected mount point lying under a
 * selected folder. It then groups all roots by the mount point the TreePathDecomposer resolves
 * them to and adds roots for selected mount nodes that match a mount point of a given volume.
 * Roots with no volume go under a single MissingMountPointsVolume. Given volumes left without
 * roots are dropped, and since the volumes iterable is walked several times, it must be
 * re-iterable.
 */
package com.jalvelio;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.scan.DecomposedTreePath;
import com.jalvelio.scan.TreePathDecomposer;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.InclusionEntry;
import com.jalvelio.selection.InclusionEntryBooleanResultVisitor;
import com.jalvelio.selection.InclusionItem;
import com.jalvelio.selection.InclusionNode;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.SelectionNode;
import com.jalvelio.selection.SelectionSpec;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VolumeMountPointInclusionRootsFinder {

    private static final Logger LOGGER = LoggerFactory.getLogger(VolumeMountPointInclusionRootsFinder.class);

    private final StringResource strRes;
    private final TreePathFactory treePathFactory;

    public VolumeMountPointInclusionRootsFinder(StringResource strRes, TreePathFactory treePathFactory) {
        this.strRes = strRes;
        this.treePathFactory = treePathFactory;
    }

    /**
     * Returns a mutable HashMap in which each list holds one entry per mount point that has at
     * least one root. Example: a node root /data and a mount point /data/mnt whose path it is an
     * ancestor of give the extra root /data/mnt, which is then grouped by whatever mount point the
     * decomposer assigns to it.
     */
    public Map<Volume, List<MountPointInclusionRoots>> find(final SelectionSpec selectionSpec, Iterable<Volume> volumes) {
        Iterable<InclusionEntry> roots = selectionSpec.listInclusionRoots();
        // The set merges duplicate roots and receives the added mount point roots, while the loop
        // below still walks the original roots, so added nodes never pull in further mount points.
        Set<InclusionEntry> inclusionRoots = Sets.newHashSet(roots);

        for (final Volume volume : volumes) {
            for (final Volume.MountPoint mountPoint : volume.getMountPoints()) {
                // The mount point is not included in the selection
                if (selectionSpec.isIncluded(new SelectionNode(mountPoint.getTreePath())) == InclusionResult.No) {
                    continue;
                }
                for (InclusionEntry root : roots) {
                    // Only node roots can cover a mount point; item roots always answer false.
                    boolean isMountpointIncluded = root.accept(new InclusionEntryBooleanResultVisitor() {
                        public boolean visit(InclusionItem item) {
                            return false;
                        }

                        public boolean visit(InclusionNode node) {
                            return node.getPath().isAncestorOf(mountPoint.getTreePath());
                        }
                    });

                    if (isMountpointIncluded) {
                        InclusionNode inclusionNode = new InclusionNode(mountPoint.getTreePath());
                        inclusionRoots.add(inclusionNode);
                        // One covering root is enough, so the rest are not checked.
                        break;
                    }
                }
            }
        }
        GroupResult groupResult = groupRootsByMountPoint(volumes, inclusionRoots);
        Map<Volume, List<MountPointInclusionRoots>> volumeRootsMap = Maps.newHashMap();
        // Every volume gets a list up front, so the later get calls here and in
        // addInclusionRootsForMountNodes return non-null even for volumes with no grouped roots;
        // the containsKey check keeps the first list if a volume appears twice.
        for (Volume volume : volumes) {
            if(!volumeRootsMap.containsKey(volume)) {
                volumeRootsMap.put(volume, Lists.newArrayList());
            }
        }
        for (MountPointInclusionRoots mountPointRoot : groupResult.getGroupedRoots()) {
            volumeRootsMap.get(mountPointRoot.getVolume()).add(mountPointRoot);
        }

        // Runs after grouping so that a mount node can join the existing entry for its mount point
        // instead of starting a second one.
        addInclusionRootsForMountNodes(selectionSpec, volumes, volumeRootsMap);

        // we may also have some orphaned roots that do not belong to any mount point at all - lets put them in some
        // virtual volume
        addMissingMountPointVolumes(volumeRootsMap, groupResult.getMissingRoots());

        // The cleanup covers only the given volumes; the missing-mount-point volume added above is
        // not among them, and each of its entries holds exactly one root.
        for (Volume volume : volumes) {
            List<MountPointInclusionRoots> rootsList = volumeRootsMap.get(volume);
            if(rootsList!=null){
                Iterables.removeIf(rootsList, entry -> entry ==null || entry.getRoots()==null || entry.getRoots().isEmpty());
            }
            if(rootsList == null || rootsList.isEmpty()){
                volumeRootsMap.remove(volume);
            }
        }
        return volumeRootsMap;
    }

    /**
     * Makes sure every selected mount node that matches a mount point of a given volume is reached
     * through a root of each mount point above it in this volume. Nodes already overlapped by a
     * node root are left alone; otherwise a node root for the mount node is appended to the
     * existing entry, or a new entry is created for that mount point.
     */
    private void addInclusionRootsForMountNodes(final SelectionSpec selectionSpec, Iterable<Volume> volumes,
                                                Map<Volume, List<MountPointInclusionRoots>> volumeRootsMap) {
        for (Volume volume : volumes) {
            for (TreePath mountNode : volume.getMountNodes()) {
                // nothing to back up
                if (selectionSpec.isIncluded(new SelectionNode(mountNode)) == InclusionResult.No) {
                    continue;
                }

                // Verify the target volume is present. Otherwise - don't backup the item
                if (!hasTargetVolume(volumes, mountNode)) {
                    LOGGER.warn(strRes.format("mount.point.has.no.detectable.target.volume",
                        mountNode.getFullPath(Joiner.on(File.separatorChar))));
                    continue;
                }

                // Find the mount point of this volume that contains the mount node
                for (Volume.MountPoint mountPoint : volume.getMountPoints()) {
                    if (mountPoint.getTreePath().isAncestorOf(mountNode)) {
                        // Find the roots list
                        Optional<MountPointInclusionRoots> rootsOptional = findRootsListForMountPoint(
                            volumeRootsMap.get(volume), mountPoint.getTreePath());

                        // If the roots are not present - initialize the roots list with the mount node
                        if (rootsOptional.isPresent()) {
                            List<InclusionEntry> roots = rootsOptional.get().getRoots();
                            // There is already an inclusion root that would include our mount node
                            if (hasInclusionRootIn(mountNode, roots)) {
                                // This continue moves on to the next mount point, not to the next
                                // mount node.
                                continue;
                            }
                            InclusionNode mountNodeInclusion = new InclusionNode(mountNode);
                            if (!roots.contains(mountNodeInclusion)) {
                                roots.add(mountNodeInclusion);
                            }
                        } else {
                            List<InclusionEntry> list = Lists.newArrayList();
                            list.add(new InclusionNode(mountNode));

                            // The list fetched from volumeRootsMap is never null, because find
                            // created one for every volume before this method runs.
                            volumeRootsMap.get(volume).add(new MountPointInclusionRoots(mountPoint.getTreePath(),
                                                                                        volume,
                                                                                        list));
                        }
                    }
                }
            }
        }
    }

    private boolean hasTargetVolume(Iterable<Volume> volumes, TreePath mountNode) {
        for (Volume targetVolume : volumes) {
            for (Volume.MountPoint mnt : targetVolume.getMountPoints()) {
                if (mnt.getTreePath().equals(mountNode)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the first entry for exactly this mount point and skips null entries; the list must
     * not be null, which find's pre-filled lists ensure.
     */
    private Optional<MountPointInclusionRoots> findRootsListForMountPoint(List<MountPointInclusionRoots> roots,
                                                                      final TreePath mountPoint) {
        return Iterables.tryFind(roots, candidate -> {
            return candidate != null && mountPoint.equals(candidate.getMountPoint());
        });
    }

    /**
     * True when a node root overlaps the mount node in either direction by TreePath.startsWith;
     * item roots never count. If startsWith matches path prefixes, roots [/a] and node /a/m give
     * true, and so do roots [/a/m/x] with the same node, so no extra root is added.
     */
    private boolean hasInclusionRootIn(final TreePath mountNode, List<InclusionEntry> roots) {
        for (InclusionEntry root : roots) {
            boolean rootIncludesMountNode = root.accept(new InclusionEntryBooleanResultVisitor() {
                public boolean visit(InclusionItem item) {
                    return false;
                }

                public boolean visit(InclusionNode node) {
                    return (mountNode.startsWith(node.getPath()) || node.getPath().startsWith(mountNode));
                }
            });
            if (rootIncludesMountNode) {
                return true;
            }
        }
        return false;
    }

    /**
     * Groups the roots list by the mount point it belongs to
     *
     * @param volumes  the list of volumes providing mount points
     * @param roots the list of roots to be grouped
     * @return result object containing grouped roots as well as missing mount points
     */
    private GroupResult groupRootsByMountPoint(Iterable<Volume> volumes, 
                                               Iterable<InclusionEntry> roots) {
        Map<TreePath, MountPointInclusionRoots> rootsGroupedByMountPoint = new HashMap<>();
        Set<TreePath> missingRoots = Sets.newHashSet();
        TreePathDecomposer decomposer = new TreePathDecomposer(treePathFactory, volumes);

        for (InclusionEntry root : roots) {
            java.util.Optional<DecomposedTreePath> pathOptional = decomposer.find(root.getPath());

            if (!pathOptional.isPresent()) {
                LOGGER.warn(strRes.format("could.not.find.parent.volume.for.selection.root",
                                          root.getPath().getFullPath(Joiner.on(File.separatorChar))));
                // An unresolved root records what getRoot returns for its path rather than the
                // root itself, so the missing volume later includes that whole path; the set keeps
                // a single entry when several unresolved roots share the same getRoot value.
                TreePath rootMountPoint = root.getPath().getRoot();
                missingRoots.add(rootMountPoint);
                continue;
            }

            DecomposedTreePath path = pathOptional.get();
            TreePath mountPoint = path.getMountPoint();
            MountPointInclusionRoots mountRoots;
            // The first root resolved to a mount point creates its entry with the decomposed
            // volume; later roots for the same mount point are appended to that entry.
            if (rootsGroupedByMountPoint.containsKey(mountPoint)) {
                mountRoots = rootsGroupedByMountPoint.get(mountPoint);
            }
            else {
                mountRoots = new MountPointInclusionRoots(path.getMountPoint(), path.getVolume(), Lists.<InclusionEntry>newArrayList());
            }
            mountRoots.getRoots().add(root);
            rootsGroupedByMountPoint.put(mountPoint, mountRoots);
        }

        // The values view has no defined order, so the entries for each volume have none either;
        // within an entry, roots follow the iteration order of the given roots.
        return new GroupResult(rootsGroupedByMountPoint.values(), missingRoots);
    }

    /**
     * This method creates missing volumes with mount points that do not belong to any real volumes.
     * This ensures that the missing mount points and its roots can be handled downstream agnostically
     * in the same way as existing mount points
     */
    protected <T extends Volume> Map<Volume, List<MountPointInclusionRoots>> createVolumeMountPointRoots(Set<TreePath> mountPoints, Function<Set<TreePath>, T> newVolumeFunction) {
        // An empty set gives an empty map, so putAll adds nothing and no volume is created.
        if(mountPoints.isEmpty()) {
            return Collections.emptyMap();
        }
        // A single volume is built for the whole set, so all missing mount points share one map
        // key.
        T volume = newVolumeFunction.apply(mountPoints);
        
        List<MountPointInclusionRoots> roots = Lists.newArrayList();
        
        // create a roots entry for each mount point, each entry has a single corresponding root
        for (TreePath mountPoint : mountPoints) {
            // Each list is an immutable singleton, so adding roots to these entries later would
            // throw.
            roots.add(new MountPointInclusionRoots(mountPoint, 
                    volume,
                    Collections.singletonList((InclusionEntry)new InclusionNode(mountPoint))));
        }
        return Collections.singletonMap(volume, roots);
    }
    
    protected void addMissingMountPointVolumes(Map<Volume, List<MountPointInclusionRoots>> volumeMountPointRoots, Set<TreePath> missingMountPoints) {
        // putAll replaces an existing key equal to the new volume; a MissingMountPointsVolume
        // equals another one only when both have the same mount point set.
        volumeMountPointRoots.putAll(createVolumeMountPointRoots(missingMountPoints, MissingMountPointsVolume::new));
    }
    
    /**
     * Carries the grouped entries together with the path roots that no volume resolved.
     */
    private static class GroupResult {

        private final Iterable<MountPointInclusionRoots> groupedRoots;
        private final Set<TreePath> missingRoots;

        GroupResult(Iterable<MountPointInclusionRoots> groupedRoots, Set<TreePath> missingRoots) {
            this.groupedRoots = groupedRoots;
            this.missingRoots = missingRoots;
        }

        Iterable<MountPointInclusionRoots> getGroupedRoots() {
            return groupedRoots;
        }

        Set<TreePath> getMissingRoots() {
            return missingRoots;
        }
    }

}
