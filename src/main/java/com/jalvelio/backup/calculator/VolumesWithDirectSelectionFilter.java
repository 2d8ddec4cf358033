/*
 * Picks the volumes a backup selection touches, from a path-sorted map of mount paths to volumes.
 * For each inclusion root, the nearest mount at or above its path gives one volume. Volumes
 * mounted below the inclusion are added too, unless the selection answers No for their mount path.
 * Inclusions are processed in a parallel stream with a custom collector into an ImmutableSet, so a
 * volume reached by several inclusions appears once in the returned list.
 */
package com.jalvelio.backup.calculator;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.InclusionEntry;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.SelectionNode;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class VolumesWithDirectSelectionFilter {

    private static final Logger LOGGER = LoggerFactory.getLogger(VolumesWithDirectSelectionFilter.class);

    private VolumesWithDirectSelectionFilter() {
    }

    static List<Volume> apply(TreeMap<TreePath, Volume> mountVolumeMap, SelectionSpec selectionSpec) {
        Iterable<InclusionEntry> selections = selectionSpec.listInclusionRoots();

        ImmutableSet<Volume> volumes = StreamSupport.stream(selections.spliterator(), true)
                .map(InclusionEntry::getPath)
                .collect(new Collector<TreePath, ImmutableSet.Builder<Volume>, ImmutableSet<Volume>>() {
                    @Override
                    public Supplier<ImmutableSet.Builder<Volume>> supplier() {
                        return ImmutableSet::builder;
                    }

                    @Override
                    public BiConsumer<ImmutableSet.Builder<Volume>, TreePath> accumulator() {
                        return (builder, pathOfInclusion) -> {
                            // Walks from the inclusion toward the root until a mount path matches.
                            // With mounts / and /home, the inclusion /home/u/docs misses on
                            // /home/u/docs and on /home/u, then matches /home, whose volume is
                            // added.
                            Optional<TreePath> next = Optional.of(pathOfInclusion);
                            while (next.isPresent()) {
                                TreePath evaluatedPath = next.get();

                                Volume volume = mountVolumeMap.get(evaluatedPath);
                                if (volume != null) {
                                    builder.add(volume);
                                    addVolumesForMountsBelowInclusion(builder, pathOfInclusion);
                                    return;
                                }

                                next = next.get().getParent();
                            }

                            // Reached only when no ancestor, including the root, is a mount path.
                            // The exception propagates out of the stream and fails the whole apply
                            // call.
                            throw new IllegalArgumentException(
                                    MessageFormat.format("The inclusion at ''{0}'' must be associated with a volume.",
                                            pathOfInclusion));
                        };
                    }

                    private void addVolumesForMountsBelowInclusion(ImmutableSet.Builder<Volume> builder,
                                                                   TreePath pathOfInclusion) {
                        // The tail holds every key sorting after the inclusion, which can include
                        // unrelated paths, so the ancestor test keeps only mounts strictly beneath
                        // it. An exact match is excluded because the parent walk already handled
                        // it.
                        NavigableMap<TreePath, Volume> tailMap = mountVolumeMap.tailMap(pathOfInclusion, false);
                        tailMap.entrySet()
                                .stream()
                                .filter(m -> pathOfInclusion.isAncestorOf(m.getKey()))
                                .filter(this::isMountIncluded)
                                .map(Map.Entry::getValue)
                                .forEach(builder::add);
                    }

                    private boolean isMountIncluded(Map.Entry<TreePath, Volume> m) {
                        // Any answer other than No keeps the mount, so partial inclusion results
                        // still bring in the volume.
                        return selectionSpec.isIncluded(new SelectionNode(m.getKey())) != InclusionResult.No;
                    }

                    @Override
                    public BinaryOperator<ImmutableSet.Builder<Volume>> combiner() {
                        // Needed because the stream is parallel. Each thread fills its own
                        // builder, and the builders are merged here.
                        return (b1, b2) -> b1.addAll(b2.build());
                    }

                    @Override
                    public Function<ImmutableSet.Builder<Volume>, ImmutableSet<Volume>> finisher() {
                        return ImmutableSet.Builder::build;
                    }

                    @Override
                    public Set<Characteristics> characteristics() {
                        // UNORDERED is declared because only membership matters. IDENTITY_FINISH
                        // is not, because the finisher must build the set.
                        return Sets.immutableEnumSet(Characteristics.UNORDERED);
                    }
                });

        // Copies into a mutable list, and the ImmutableSet has already removed duplicates.
        return new ArrayList<>(volumes);
    }

    /**
     * Only the two calls the filter needs, which lets callers adapt other selection types.
     */
    interface SelectionSpec {
        Iterable<InclusionEntry> listInclusionRoots();

        InclusionResult isIncluded(SelectionNode node);
    }
}
