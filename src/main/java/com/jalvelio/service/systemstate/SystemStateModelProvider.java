/*
 * Builds a report of which writers in a system state model are included, excluded or unselected,
 * together with the state of the selection root. It first derives the net selection report from
 * the model's selection. Each selected path is then mapped to a writer; an empty path stands for
 * the root and pulls in every writer. Inclusions widen to all writers when fsrEnabled or the
 * include-by-default setting is on. Any writer that is also excluded is removed from the included
 * list. Unselected writers are listed only when the root is unselected, and all three lists are
 * wrapped as writer report models.
 */
package com.jalvelio.service.systemstate;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.dto.report.SelectionReportModel;
import com.jalvelio.service.report.ReportUtils;
import com.jalvelio.service.report.selection.SelectionReportModelGenerator;
import com.jalvelio.service.sql.RootNodeState;
import com.jalvelio.settings.SettingStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SystemStateModelProvider {
    private final SystemStateModel systemStateModel;
    private final StringResource stringRes;
    /**
     * When true, every writer is reported as included and the root counts as included.
     */
    private final boolean fsrEnabled;
    private final SystemStateMetaLookup metaLookup;
    private final SettingStore settingStore;
    private static final Logger LOGGER = LoggerFactory.getLogger(SystemStateModelProvider.class);


    SystemStateModelProvider(SystemStateModel systemStateModel, StringResource stringRes, boolean fsrEnabled, SystemStateMetaLookup metaLookup, SettingStore settingStore) {
        this.systemStateModel = systemStateModel;
        this.stringRes = stringRes;
        this.fsrEnabled = fsrEnabled;
        this.metaLookup = metaLookup;
        this.settingStore = settingStore;
    }

    SystemStateReportConsolidator getSystemStateReportModel() {

        SelectionReportModelGenerator selectionReportModelGenerator = new SelectionReportModelGenerator();
        // The net report supplies the inclusion and exclusion paths that the writer lists are
        // built from.
        SelectionReportModel<TreePath> selectionReportModel = selectionReportModelGenerator.createNetSelectionReportModel(systemStateModel.getSelectionModel());

        List<Writer> includedWriters = new ArrayList<>();
        List<Writer> excludedWriters = new ArrayList<>();
        // Each result counts the empty (root) paths in its list; calculateRootNodeState treats
        // only a count of exactly 1 as the root being selected.
        int rootInclusionResult = populateSelections(selectionReportModel.getInclusions(), includedWriters);
        int rootExclusionResult = populateSelections(selectionReportModel.getExclusions(), excludedWriters);

        boolean includedByDefault = getIncSettingValue(metaLookup);
        // Replaces any path-based inclusions with the full writer list.
        if (fsrEnabled || includedByDefault)
            addAllWriters(includedWriters);
        // Uses only the counts and flags, so it does not depend on the merge that follows.
        RootNodeState rootNodeState = calculateRootNodeState(rootInclusionResult, rootExclusionResult, fsrEnabled, includedByDefault);

        // A writer in both lists is removed from the included list; for example, included [A, B]
        // and excluded [B] leave included [A].
        mergeSelections(includedWriters, excludedWriters);
        // Runs after the merge, so a writer removed from the included list but still in the
        // excluded list is not reported as unselected.
        List<Writer> unselectedWriters = calculateUnSelectedWriters(rootNodeState, includedWriters, excludedWriters);

        return new SystemStateReportConsolidator(map(includedWriters), map(excludedWriters), map(unselectedWriters), rootNodeState, includedByDefault);
    }

    private boolean getIncSettingValue(SystemStateMetaLookup metaLookup) {
        return metaLookup.getIncSettingValue(settingStore);
    }

    private List<Writer> calculateUnSelectedWriters(RootNodeState rootNodeState, List<Writer> includedWriters, List<Writer> excludedWriters) {
        // Only an unselected root yields unselected writers; an included or excluded root gives an
        // empty list.
        if (rootNodeState != RootNodeState.UNSELECTED)
            return Collections.emptyList();

        return systemStateModel.getWriters().stream()
                .filter(writer -> !includedWriters.contains(writer) && !excludedWriters.contains(writer))
                .collect(Collectors.toList());
    }

    private void mergeSelections(List<Writer> includedWriters, List<Writer> excludedWriters) {
        includedWriters.removeIf(excludedWriters::contains);
    }

    /**
     * isProfiled receives the include-by-default setting. Exclusion is checked first, so inclusion
     * 1 with exclusion 1 gives EXCLUDED. Inclusion 0 and exclusion 0 with both flags false gives
     * UNSELECTED.
     */
    private RootNodeState calculateRootNodeState(int rootInclusionResult, int rootExclusionResult, boolean fsrEnabled, boolean isProfiled) {
        if (rootExclusionResult == 1)
            return RootNodeState.EXCLUDED;

        if (rootInclusionResult == 1 || fsrEnabled || isProfiled)
            return RootNodeState.INCLUDED;

        return RootNodeState.UNSELECTED;
    }

    private void addAllWriters(List<Writer> selectedWriters) {
        // Clearing first keeps writers that were already added by path from appearing twice.
        selectedWriters.clear();
        selectedWriters.addAll(systemStateModel.getWriters());
    }

    /**
     * A non-empty path adds its single matching writer. An empty path clears the list, fills it
     * with every writer and counts 1, so the sum is the number of root paths.
     */
    private int populateSelections(List<TreePath> selectedPaths, List<Writer> selectedWriters) {
        return selectedPaths.stream()
                .mapToInt(path -> {
                    if (path.isEmpty()) {
                        addAllWriters(selectedWriters);
                        return 1;
                    }
                    selectedWriters.add(findSelectedWriter(path));
                    return 0;
                }).sum();
    }

    /**
     * Returns the first writer whose selection path equals the path. No match throws
     * SystemStateConfigurationCorruptedException with the localized message.
     */
    private Writer findSelectedWriter(TreePath path) {
        return systemStateModel.getWriters().stream()
                .filter(writer -> writer.getPath().toSelectionPath().equals(path))
                .findFirst()
                .orElseThrow(() -> new SystemStateConfigurationCorruptedException(stringRes.getString("selection.report.generation.system.state.writer.not.found")));
    }

    private List<WriterReportModel> map(List<Writer> writers) {
        return writers.stream()
                .map(this::mapWriter)
                .collect(Collectors.toList());
    }

    private WriterReportModel mapWriter(Writer writer) {
        // The error flag and the enum name both come from the writer's optional error; components
        // are passed through as they are.
        return new WriterReportModel(writer.getName(), writer.getPath(), writer.getError().isPresent(), ReportUtils.getEnumName(writer.getError()), writer.getComponents());
    }

    /**
     * Unchecked, so it can leave the stream lambda in findSelectedWriter.
     */
    private static class SystemStateConfigurationCorruptedException extends RuntimeException {
        SystemStateConfigurationCorruptedException(String message) {
            super(message);
        }
    }
}
