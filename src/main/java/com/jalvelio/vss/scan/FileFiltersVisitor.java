/*
 * Collects a selection's exclusions and inclusions as lists of strings while the selection is
 * walked, and renders each list as one comma-separated text that is empty when nothing was
 * gathered. Global filters feed the format, folder and date lists. Item rules feed the inclusion
 * list or the env-variable exclusion list by rule type, and node rules feed only the inclusion
 * list. Lists only grow, so reusing one visitor for a second walk appends to the first walk's
 * results.
 */
package com.jalvelio.vss.scan;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.selection.Filter;
import com.jalvelio.selection.FilterVisitor;
import com.jalvelio.selection.ItemNameFilter;
import com.jalvelio.selection.ItemRuleType;
import com.jalvelio.selection.ItemTimeFilter;
import com.jalvelio.selection.NodeNameFilter;
import com.jalvelio.selection.NodeRuleType;
import com.jalvelio.selection.StandardSelectionVisitor;
import com.jalvelio.selection.WildcardPattern;
import com.google.common.base.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

public class FileFiltersVisitor implements StandardSelectionVisitor {

    private final List<String> formatExclusions = new ArrayList<>();

    private final List<String> folderExclusions = new ArrayList<>();

    private final List<String> dateExclusions = new ArrayList<>();

    private final List<String> envVariableExclusions = new ArrayList<>();

    private final List<String> profilingInclusions = new ArrayList<>();

    @Override
    public void visitGlobal(final Filter exclusionFilter) {
        // Item-name and node-name filters are assumed to carry a WildcardPattern; any other
        // pattern type makes the cast throw ClassCastException.
        final FilterVisitor filterVisitor = new FilterVisitor() {

            @Override
            public void visit(final ItemNameFilter filter) {
                formatExclusions.addAll(Arrays.asList(((WildcardPattern) filter.getPattern())
                        .getStringExpressions()));
            }

            @Override
            public void visit(final ItemTimeFilter filter) {
                dateExclusions.add(filter.dateRepresentation());
            }

            @Override
            public void visit(final NodeNameFilter filter) {
                folderExclusions.addAll(Arrays.asList(((WildcardPattern) filter.getPattern()).getStringExpressions()));
            }

        };
        exclusionFilter.accept(filterVisitor);
    }

    @Override
    public void leaveNode() {
    }

    /**
     * Returns the live list, so changes made by the caller show up in later calls and in
     * getFormatExclusions.
     */
    public List<String> getFormatExclusionList() {
        return formatExclusions;
    }

    /**
     * Joins with ", ", so [*.tmp, *.bak] becomes "*.tmp, *.bak"; an empty list joins to an empty
     * string, which is turned into an empty Optional.
     */
    public Optional<String> getFormatExclusions() {
        return Optional.ofNullable(Strings.emptyToNull(String.join(", ", formatExclusions)));
    }

    public Optional<String> getFolderExclusions() {
        return Optional.ofNullable(Strings.emptyToNull(String.join(", ", folderExclusions)));
    }

    public Optional<String> getDateExclusions() {
        return Optional.ofNullable(Strings.emptyToNull(String.join(", ", dateExclusions)));
    }

    public Optional<String> getEnvVariableExclusions() {
        return Optional.ofNullable(Strings.emptyToNull(String.join(", ", envVariableExclusions)));
    }

    public Optional<String> getProfilingInclusions() {
        return Optional.ofNullable(Strings.emptyToNull(String.join(", ", profilingInclusions)));
    }

    /**
     * Rule types other than Inclusion and Exclusion, and an absent rule, are ignored; paths are
     * stored with the platform separator.
     */
    @Override
    public void visit(final TreePath path, final Optional<ItemRuleType> ruleType) {
        ruleType.ifPresent(rule -> {
            switch (rule) {
            case Inclusion:
                profilingInclusions.add(path.getFullPath(File.separator));
                break;
            case Exclusion:
                envVariableExclusions.add(path.getFullPath(File.separator));
                break;
            default:
                break;
            }
        });
    }

    /**
     * Only inclusion nodes are recorded; the node's own exclusion and inclusion name filters are
     * not read.
     */
    @Override
    public void visit(final TreePath path, final Optional<NodeRuleType> ruleType, final Iterable<ItemNameFilter> exclusionFilters,
            final Iterable<ItemNameFilter> inclusionFilters) {
        ruleType.filter(rule -> rule == NodeRuleType.Inclusion)
                .ifPresent(rule -> profilingInclusions.add(path.getFullPath(File.separator)));
    }

}
