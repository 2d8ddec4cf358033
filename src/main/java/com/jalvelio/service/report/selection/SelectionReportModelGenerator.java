/*
 * Turns a user's selection tree into report models of included and excluded paths. Each builder
 * traverses the selection with EntryFlatMapStandardSelectionVisitor and groups the flattened
 * entries by RuleType. The pruning builders then pass the lists to calculateDirectSelections,
 * which drops inclusions covered by an exclusion and entries covered by another entry of their own
 * list. The string variant also splits off entries that carry a filter, resolves them through a
 * FilterProvider and groups them as FilterReportModel lists by rule name.
 * createGenericSelectionReportModel returns the grouped lists without that pruning.
 */
package com.jalvelio.service.report.selection;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.dto.report.FilterReportModel;
import com.jalvelio.dto.report.SelectionReportModel;
import com.jalvelio.dto.report.SelectionReportWithFiltersModel;
import com.jalvelio.selection.ItemRuleType;
import com.jalvelio.selection.NodeRuleType;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.service.filters.model.FilterProvider;
import com.jalvelio.service.filters.model.RegisteredFilter;
import com.jalvelio.service.report.EntryFlatMapStandardSelectionVisitor;
import com.jalvelio.service.report.EntryFlatMapStandardSelectionVisitor.Entry;
import com.jalvelio.service.report.EntryFlatMapStandardSelectionVisitor.EntryType;

import java.io.File;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class SelectionReportModelGenerator {

    SelectionReportWithFiltersModel<String> createSelectionReportModelWithFilters(final BasicSelectionModel selectionModel, final FilterProvider filterProvider) {
        final EntryFlatMapStandardSelectionVisitor visitor = new EntryFlatMapStandardSelectionVisitor();
        selectionModel.getUserSelection().traverse(visitor);
        final List<Entry> entries = visitor.getEntries();
        // Key true holds plain path entries and key false holds filter entries; groupingBy creates
        // only keys that occur, so either lookup may return null, which the Optional wrappers turn
        // into an empty list.
        final Map<Boolean, List<Entry>> selection = entries.stream().collect(
            Collectors.groupingBy(entry -> entry.getFilter() == null));
        // A rule type with no direct entries has no key here, so the get calls below may pass a
        // null list into SelectionReportModel.
        final Map<RuleType, List<String>> directSelection = Optional.ofNullable(selection.get(true)).orElse(
            Collections.emptyList()).stream()
            .collect(Collectors.groupingBy(Entry::getRuleType, Collectors.mapping(this::formatEntryPath, Collectors.toList())));
        // Filter entries whose rule id resolves to a registered filter, grouped by the rule type's
        // name, e.g. "INCLUSION".
        final Map<String,List<FilterReportModel>> filtersRuleTypeMap = mapToFilterReportModel(getActiveFilters(selection, filterProvider));
        // Node paths cover by String::startsWith, so their trailing separator matters; item paths
        // cover only an equal path. For example, "C:\data\" covers "C:\data\a.txt" but not "C:\database".
        final SelectionReportModel<String> netSelectionReportModel =
            calculateDirectSelections(new SelectionReportModel<>(directSelection.get(RuleType.INCLUSION),
                directSelection.get(RuleType.EXCLUSION)),
                (path, other) -> other.endsWith(File.separator) ? path.startsWith(other) : path.equals(other));
        // Filter lists are looked up by RuleType.toString() because mapToFilterReportModel keys
        // them by that text; a rule with no filters yields an empty list rather than null.
        return new SelectionReportWithFiltersModel<>(netSelectionReportModel.getInclusions(), netSelectionReportModel
            .getExclusions(), filtersRuleTypeMap.getOrDefault(RuleType.INCLUSION.toString(), Collections.emptyList())
            , filtersRuleTypeMap.getOrDefault(RuleType.EXCLUSION.toString(), Collections.emptyList()));
    }

    /**
     * Item paths are returned as is; every other entry type gets a trailing File.separator, so its
     * string is the prefix the coverage check looks for.
     */
    private String formatEntryPath(final Entry entry) {
        final String entryPath = entry.getPath().toJavaPath().toString();
        if (entry.getEntryType() == EntryType.ITEM) {
            return entryPath;
        } else {
            return entryPath.concat(File.separator);
        }
    }

    /**
     * Maps each TreePath through pathConverter and does no pruning; NO_RULE entries are grouped
     * but never read.
     */
    public <T> SelectionReportModel<T> createGenericSelectionReportModel(final BasicSelectionModel selectionModel,
                                                                         final Function<TreePath, T> pathConverter) {
        final EntryFlatMapStandardSelectionVisitor visitor = new EntryFlatMapStandardSelectionVisitor();
        selectionModel.getUserSelection().traverse(visitor);
        final List<Entry> qualifiedEntries = visitor.getEntries();
        // Let's represent our report like a map grouping the converted paths by the rule (i.e. inclusion or exclusion)
        final Map<RuleType, List<T>> directSelection = Optional.ofNullable(qualifiedEntries).orElse(Collections.emptyList()).stream()
            .collect(Collectors.groupingBy(Entry::getRuleType, Collectors.mapping(entry -> pathConverter.apply(entry.getPath()), Collectors.toList())));
        // get returns null for a rule type with no entries, so either list in the model may be
        // null.
        final SelectionReportModel<T> reportModel = new SelectionReportModel<>(directSelection.get(RuleType.INCLUSION),
            directSelection.get(RuleType.EXCLUSION));
        return reportModel;
    }

    /**
     * Same grouping with raw TreePath values; createNetSelectionReportModel prunes the result, and
     * calculateDirectSelections accepts the null lists this can produce.
     */
    private SelectionReportModel<TreePath> createStandardSelectionReportModel(final BasicSelectionModel selectionModel) {
        final EntryFlatMapStandardSelectionVisitor visitor = new EntryFlatMapStandardSelectionVisitor();
        selectionModel.getUserSelection().traverse(visitor);
        final List<Entry> qualifiedEntries = visitor.getEntries();
        // Let's represent our report like a map grouping the TreePaths by the rule (i.e. inclusion or exclusion)
        final Map<RuleType, List<TreePath>> directSelection = Optional.ofNullable(qualifiedEntries).orElse(Collections.emptyList()).stream()
            .collect(Collectors.groupingBy(Entry::getRuleType, Collectors.mapping(Entry::getPath, Collectors.toList())));
        final SelectionReportModel<TreePath> reportModel = new SelectionReportModel<>(directSelection.get(RuleType.INCLUSION),
            directSelection.get(RuleType.EXCLUSION));
        return reportModel;
    }

    /**
     * An entry with no rule id or an id unknown to filterProvider maps to null and is filtered
     * out, so it never reaches the report.
     */
    private Stream<FilterEntry> getActiveFilters(final Map<Boolean, List<Entry>> selection, final FilterProvider filterProvider) {
        return Optional.ofNullable(selection.get(false)).orElse(Collections.emptyList()).stream()
            .map(entry -> getOptional(entry.getFilter().getRuleId()).flatMap(filterProvider::getFilter)
                .map(filterInfo -> new FilterEntry(entry, filterInfo)).orElse(null)).filter(Objects::nonNull);
    }

    /**
     * One FilterReportModel per resolved filter, holding the filter's name and id, the rule type's
     * name and the entry's path without a trailing separator.
     */
    private Map<String,List<FilterReportModel>> mapToFilterReportModel(final Stream<FilterEntry> filterEntries) {
        return filterEntries.map(filterEntry -> {
            final RegisteredFilter filterInfo = filterEntry.filter;
            final Entry entry = filterEntry.entry;
            return new FilterReportModel(filterInfo.getName(), filterInfo.getId(), entry.getRuleType().toString(), pathName(entry));
        }).collect(Collectors.groupingBy(FilterReportModel::getRule));
    }

    /**
     * Factory method used to represent the net selection (inclusions/exclusions) made by an user in its selection model.
     *
     * @param selectionModel {@link BasicSelectionModel}
     * @return {@link SelectionReportModel} an instance of report
     */
    public SelectionReportModel<TreePath> createNetSelectionReportModel(final BasicSelectionModel selectionModel) {
        final SelectionReportModel<TreePath> selectionReportModel = createStandardSelectionReportModel(selectionModel);
        // TreePath::startsWith is the coverage test: an inclusion is dropped when it starts with
        // an exclusion path, and an entry is dropped when it starts with another entry of its
        // list.
        return calculateDirectSelections(selectionReportModel, TreePath::startsWith);
    }

    /**
     * checkForOverridingExclusion.test(a, b) must be true when b covers a; it is used both across
     * the two lists and within each list.
     */
    private <T> SelectionReportModel<T> calculateDirectSelections(final SelectionReportModel<T> rawModel, final BiPredicate<T, T> checkForOverridingExclusion) {
        // remove inclusions that will be overridden by exclusions.
        final List<T> exclusions = rawModel.getExclusions();
        List<T> effectiveInclusions = rawModel.getInclusions();

        // Both null means no entries at all; a null in just one list is replaced by an empty list
        // below.
        if (exclusions == null && effectiveInclusions == null) {
            //no selection.
            return new SelectionReportModel<>(Collections.emptyList(), Collections.emptyList());
        }

        List<T> effectiveExclusions = exclusions == null ? Collections.emptyList() : exclusions;
        effectiveInclusions = effectiveInclusions == null ? Collections.emptyList() : effectiveInclusions;

        // The negated test maps each covering exclusion to false and the filter keeps only those,
        // so findFirst yields false and drops the inclusion, while no covering exclusion leaves
        // orElse(true) and keeps it. With the string test, inclusion "C:\data\a.txt" against
        // exclusion "C:\data\" is dropped, but inclusion "C:\data\" against exclusion
        // "C:\data\a.txt" is kept.
        effectiveInclusions = effectiveInclusions.stream()
            .filter(inclusionPath -> effectiveExclusions.stream()
                .map(exclusionPath -> checkForOverridingExclusion.negate().test(inclusionPath, exclusionPath))
                .filter(negation -> !negation).findFirst().orElse(true)).collect(Collectors.toList());

        // remove entries that are already covered by another entry of the same list
        removeRedundantEntries(effectiveExclusions, checkForOverridingExclusion);
        // Inclusions are pruned only after being checked against the full, unpruned exclusion
        // list.
        removeRedundantEntries(effectiveInclusions, checkForOverridingExclusion);
        return new SelectionReportModel<>(effectiveInclusions, effectiveExclusions);
    }

    /**
     * Removes in place every entry covered by another, unequal entry, so a non-empty list must
     * support removal. With the string test, ["C:\data\", "C:\data\sub\", "C:\data\a.txt"] leaves
     * only "C:\data\". Duplicates compare equal and are skipped, so they never remove each other.
     */
    private <T> void removeRedundantEntries(final List<T> selections, final BiPredicate<T, T> checkForOverridingExclusion) {
        ListIterator<T> iterator = selections.listIterator();
        while (iterator.hasNext()) {
            final T currentElement = iterator.next();
            //check if parent entry exists
            for (final T element : selections) {
                //no need check if current element checking with itself
                if (element.equals(currentElement)) {
                    continue;
                }
                //if above parent element is found, delete this entry
                if (checkForOverridingExclusion.test(currentElement, element)) {
                    // Removing through the list iterator keeps the outer loop valid, and the break
                    // leaves the inner for-each before its own iterator sees the changed list.
                    iterator.remove();
                    break;
                }
            }
        }
    }

    /**
     * Path text without the trailing separator formatEntryPath adds; used for filter rows.
     */
    private String pathName(final Entry entry) {
        return entry.getPath().toJavaPath().toString();
    }

    private Optional<Long> getOptional(final OptionalLong optionalLong) {
        // Bridges OptionalLong to Optional<Long> so the rule id can be flatMapped into
        // filterProvider::getFilter; an absent id gives Optional.empty().
        return Optional.ofNullable(optionalLong.isPresent() ? optionalLong.getAsLong() : null);
    }

    /**
     * Carries a filter-bearing entry together with the RegisteredFilter its rule id resolved to,
     * from getActiveFilters to mapToFilterReportModel.
     */
    private static class FilterEntry {
        private final Entry entry;
        private final RegisteredFilter filter;

        private FilterEntry(final Entry entry, final RegisteredFilter filter) {
            this.entry = entry;
            this.filter = filter;
        }
    }

    /**
     * Neither converter returns NO_RULE, and the report builders read only the INCLUSION and
     * EXCLUSION lists.
     */
    public enum RuleType {
        INCLUSION,
        EXCLUSION,
        NO_RULE;

        /**
         * A null rule fails in the switch with NullPointerException, and any constant other than
         * Inclusion or Exclusion throws IllegalStateException.
         */
        public static RuleType getRuleType(final NodeRuleType rule) {
            switch (rule) {
                case Exclusion:
                    return EXCLUSION;
                case Inclusion:
                    return INCLUSION;
                default:
                    throw new IllegalStateException(MessageFormat.format("Unknown NodeRuleType {0}", rule));
            }
        }

        /**
         * Item-rule counterpart of the node mapping, with the same two cases and the same
         * failures.
         */
        public static RuleType getRuleType(final ItemRuleType rule) {
            switch (rule) {
                case Exclusion:
                    return EXCLUSION;
                case Inclusion:
                    return INCLUSION;
                default:
                    throw new IllegalStateException(MessageFormat.format("Unknown ItemRuleType {0}", rule));
            }
        }
    }
}
