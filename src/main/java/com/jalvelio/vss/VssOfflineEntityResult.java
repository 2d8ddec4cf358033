/*
 * Outcome of offline component detection: the issues found, the ids of offline writers, and each
 * writer's inclusion models keyed by path. merge combines two results into new collections and
 * leaves both inputs untouched. The constructors store the given collections without copying them.
 */
package com.jalvelio.vss;

import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.selection.InclusionModel;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class VssOfflineEntityResult {
    /**
     * Shared empty result backed by immutable empty collections. It is safe to merge into because
     * merge never writes to its inputs.
     */
    public static final VssOfflineEntityResult EMPTY = new VssOfflineEntityResult(Collections.emptyList(),
                                                                                  Collections.emptySet(),
                                                                                  Collections.emptyMap());
    private final List<Issue> issues;
    private final Set<UUID> offlineWriters;
    private final Map<UUID, Map<TreePath, InclusionModel>> offlineModels;

    public VssOfflineEntityResult(List<Issue> issues) {
        // Issues only. The writer set and the model map start as new, empty, mutable collections.
        this(issues, Sets.newHashSet(), Maps.newHashMap());
    }

    public VssOfflineEntityResult(List<Issue> issues, Set<UUID> offlineWriters, Map<UUID, Map<TreePath, InclusionModel>> offlineModels) {
        this.issues = issues;
        this.offlineWriters = offlineWriters;
        this.offlineModels = offlineModels;
    }

    public List<Issue> getIssues() {
        return issues;
    }

    public Set<UUID> getOfflineWriters() {
        return offlineWriters;
    }

    public Map<UUID, Map<TreePath, InclusionModel>> getOfflineModels() {
        return offlineModels;
    }

    public VssOfflineEntityResult merge(VssOfflineEntityResult that) {
        // The list keeps duplicates and order: this result's issues come first, then that
        // result's.
        List<Issue> issues = Lists.newArrayList();
        issues.addAll(this.issues);
        issues.addAll(that.issues);
        // A set, so a writer reported offline by both results appears once.
        Set<UUID> offlineWriters = Sets.newHashSet();
        offlineWriters.addAll(this.offlineWriters);
        offlineWriters.addAll(that.offlineWriters);
        Map<UUID, Map<TreePath, InclusionModel>> offlineModels = Maps.newHashMap();
        // putAll replaces whole entries, so when both results hold models for the same writer id,
        // that result's inner map is kept and this one's is dropped, not combined. For example,
        // writer W with paths {p1} here and {p2} there ends up with {p2} only.
        offlineModels.putAll(this.offlineModels);
        offlineModels.putAll(that.offlineModels);
        return new VssOfflineEntityResult(issues, offlineWriters, offlineModels);
    }
}
