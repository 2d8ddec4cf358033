/*
 * Holds the collaborators a backup scan configuration needs and assembles a selection spec from
 * several layered selection model editors. The base file editor comes from loadBackupSelection,
 * and the customizer lists filled through the setters contribute further editors. The override,
 * mandatory patching and offline editors are each built fresh from their functions.
 * getFinalSelectionSpec merges the file editor with the gathered editors, logs the outcome, and
 * packs the merged, override, patching and offline models into one BasicSelectionSpec. The two
 * customizer lists are the only mutable state, so the setters must run before the methods that
 * read them.
 */
package com.jalvelio.backup;

import com.jalvelio.backup.calculator.BackupCalculatorFunctions;
import com.jalvelio.backup.check.SelectionModelCheck;
import com.jalvelio.backup.estimation.MountPointInclusionRootBackupEstimation;
import com.jalvelio.backup.tracking.FeatureSelections;
import com.jalvelio.backup.tracking.FeatureStatsAccumulatorService;
import com.jalvelio.common.FileRedirectTracker;
import com.jalvelio.common.SelectionModelCustomizer;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FeatureFileSelections;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.scan.FileSelectionModelEditorFunction;
import com.jalvelio.scan.SelectionModelEditorFunction;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.Filter;
import com.jalvelio.selection.ItemNameFilter;
import com.jalvelio.selection.ItemRuleType;
import com.jalvelio.selection.NodeRuleType;
import com.jalvelio.selection.SelectionSpec;
import com.jalvelio.selection.StandardSelection;
import com.jalvelio.selection.StandardSelectionVisitor;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.selection.basic.BasicSelectionSpec;
import com.jalvelio.stage.manager.factories.BackupStageManagerFactory;
import com.jalvelio.vss.scan.FileFiltersVisitor;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * Common scan configuration for backup calculation: builds and logs the selection spec
 * from the configured selection model editors and customizers.
 */
public abstract class GeneralBackupCalculatorScanConfiguration implements BackupCalculatorFunctions.ScanConfiguration {
    /**
     * Logger handed in by the subclass, so every line here goes to the caller's logger rather than
     * to one belonging to this class.
     */
    private final Logger LOGGER;
    private final StringResource stringResource;
    private final FileRedirectTracker fileRedirectTracker;
    private final BackupStageManagerFactory stageManagerServiceFactory;
    private final FileSelectionModelEditorFunction fileSelectionModelEditorFunction;
    private final SelectionModelEditorFunction overrideLastModifiedSelectionFunction;
    private final SelectionModelEditorFunction mandatoryPatchingFunction;
    private final SelectionModelCheck selectionModelCheckService;
    /**
     * File customizers: each one is applied to its own new editor, both in
     * applyFileSelectionCustomizersToEditors and in getCustomFeatureFileSelections.
     */
    private final List<SelectionModelCustomizer> fileSelectionModelCustomizers;
    /**
     * Offline customizers: unlike the file ones, all of them are applied in list order to one
     * shared editor, so their edits accumulate in that editor.
     */
    private final List<SelectionModelCustomizer> offlineSelectionModelCustomizers;
    private final MountPointInclusionRootBackupEstimation.NetworkConnectionManagerFactory networkConnectionManagerFactoryForMountPointEstimation;
    private final MountPointInclusionRootBackupCalculation.NetworkConnectionManagerFactory networkConnectionManagerFactoryForMountPointCalculation;
    private final FeatureStatsAccumulatorService featureStatsAccumulatorService;

    private final UUID accountId;

    GeneralBackupCalculatorScanConfiguration(Logger logger,
                                             StringResource stringResource,
                                             FileRedirectTracker fileRedirectTracker,
                                             BackupStageManagerFactory stageManagerServiceFactory,
                                             FileSelectionModelEditorFunction fileSelectionModelEditorFunction,
                                             SelectionModelEditorFunction overrideLastModifiedSelectionFunction,
                                             SelectionModelEditorFunction mandatoryPatchingFunction,
                                             UUID accountId,
                                             MountPointInclusionRootBackupEstimation.NetworkConnectionManagerFactory networkConnectionManagerFactoryForMountPointEstimation,
                                             MountPointInclusionRootBackupCalculation.NetworkConnectionManagerFactory networkConnectionManagerFactoryForMountPointCalculation,
                                             FeatureStatsAccumulatorService featureStatsAccumulatorService,
                                             SelectionModelCheck selectionModelCheckService) {
        this.LOGGER = logger;
        this.stringResource = stringResource;
        this.fileRedirectTracker = fileRedirectTracker;
        this.stageManagerServiceFactory = stageManagerServiceFactory;
        this.fileSelectionModelEditorFunction = fileSelectionModelEditorFunction;
        this.overrideLastModifiedSelectionFunction = overrideLastModifiedSelectionFunction;
        this.mandatoryPatchingFunction = mandatoryPatchingFunction;
        this.selectionModelCheckService = selectionModelCheckService;

        // Both customizer lists are not constructor parameters. They start empty, belong to this
        // object, and are filled only through the setters.
        this.fileSelectionModelCustomizers = Lists.newArrayList();
        this.offlineSelectionModelCustomizers = Lists.newArrayList();
        this.accountId = accountId;
        this.networkConnectionManagerFactoryForMountPointEstimation = networkConnectionManagerFactoryForMountPointEstimation;
        this.networkConnectionManagerFactoryForMountPointCalculation = networkConnectionManagerFactoryForMountPointCalculation;
        this.featureStatsAccumulatorService = featureStatsAccumulatorService;
    }

    @Override
    public UUID getAccountId() {
        return accountId;
    }

    @Override
    public MountPointInclusionRootBackupEstimation.NetworkConnectionManagerFactory getNetworkConnectionManagerFactoryForMountPointEstimation() {
        return networkConnectionManagerFactoryForMountPointEstimation;
    }

    @Override
    public MountPointInclusionRootBackupCalculation.NetworkConnectionManagerFactory getNetworkConnectionManagerFactoryForMountPointBackup() {
        return networkConnectionManagerFactoryForMountPointCalculation;
    }

    @Override
    public FeatureStatsAccumulatorService getFeatureStatsAccumulatorService() {
        return featureStatsAccumulatorService;
    }

    /**
     * Clears and then copies, so a second call replaces the list rather than appending to it. An
     * empty iterable leaves no file customizers.
     */
    public void setFileSelectionModelCustomizers(Iterable<SelectionModelCustomizer> customizers) {
        fileSelectionModelCustomizers.clear();
        Iterables.addAll(fileSelectionModelCustomizers, customizers);
    }

    /**
     * Same replace semantics as the file customizers: the caller's iterable is copied, not kept.
     */
    public void setOfflineSelectionModelCustomizers(Iterable<SelectionModelCustomizer> customizers) {
        offlineSelectionModelCustomizers.clear();
        Iterables.addAll(offlineSelectionModelCustomizers, customizers);
    }

    public FileRedirectTracker getFileRedirectTracker() {
        return fileRedirectTracker;
    }

    void addFeatureSelections(FeatureSelections featureSelections) {
        featureStatsAccumulatorService.addFeatureSelections(featureSelections);
    }

    /**
     * Each file customizer gets a new editor. The editor carried by its result is appended to
     * selectionModelEditors, and the result itself is added to featureSelections. Both lists are
     * changed in place, and the new entries follow the order of the customizers.
     */
    void applyFileSelectionCustomizersToEditors(FeatureSelections featureSelections, List<BasicLayeredSelectionModelEditor> selectionModelEditors) {
        // add customized file selections, keep track of each customization's feature selections
        for (SelectionModelCustomizer customizer : fileSelectionModelCustomizers) {
            BasicLayeredSelectionModelEditor customizedSelectionModelEditor = new BasicLayeredSelectionModelEditor();
            FeatureFileSelections customizerFileSelection = customizer.apply(customizedSelectionModelEditor);
            selectionModelEditors.add(customizerFileSelection.getSelectionModelEditor());
            featureSelections.add(customizerFileSelection);
        }
    }

    /**
     * Only appends, so entries already in selectionModelEditors stay first, and the input list's
     * order is kept.
     */
    void addToSelectionModelEditors(List<BasicLayeredSelectionModelEditor> selectionModelEditors, List<FeatureFileSelections> customFeatureFileSelections) {
        customFeatureFileSelections.stream()
                .map(FeatureFileSelections::getSelectionModelEditor)
                .forEach(selectionModelEditors::add);
    }

    /**
     * Runs every file customizer again on a new editor, so each call yields new, independent
     * results. Calling it twice applies each customizer twice.
     */
    List<FeatureFileSelections> getCustomFeatureFileSelections() {
        return fileSelectionModelCustomizers.stream()
                .map(customizer -> customizer.apply(new BasicLayeredSelectionModelEditor()))
                .collect(Collectors.toList());
    }

    public BackupStageManagerFactory getStageManagerServiceFactory() {
        return stageManagerServiceFactory;
    }

    BasicLayeredSelectionModelEditor createOfflineSelectionModelEditor() {
        BasicLayeredSelectionModelEditor offlineSelectionModelEditor = new BasicLayeredSelectionModelEditor();
        // With no offline customizers, an empty editor is returned.
        for (SelectionModelCustomizer customizer : offlineSelectionModelCustomizers) {
            customizer.apply(offlineSelectionModelEditor);
        }
        return offlineSelectionModelEditor;
    }

    BasicLayeredSelectionModelEditor loadBackupSelection(Iterable<Volume> volumes) {
        // Builds the base file editor for the volumes, scoped by this configuration's account id.
        // Optional.of throws NullPointerException when the account id is null.
        return fileSelectionModelEditorFunction.apply(Optional.of(getAccountId()), volumes);
    }

    void checkSelectionModel(BasicSelectionModel fileSelectionModel, IssueHandler issueHandler) {
        // Findings are reported through issueHandler rather than returned.
        selectionModelCheckService.check(fileSelectionModel, issueHandler);
    }

    BasicLayeredSelectionModelEditor createMandatoryPatchingEditor() {
        // A new editor on each call. getFinalSelectionSpec calls this every time it builds a spec.
        BasicLayeredSelectionModelEditor mandatoryPatchingEditor = new BasicLayeredSelectionModelEditor();
        mandatoryPatchingFunction.apply(mandatoryPatchingEditor);
        return mandatoryPatchingEditor;
    }

    void logSelectionModelSpec(BasicSelectionModel fileSelectionModel,
                               BasicLayeredSelectionModelEditor finalSelectionModelEditor){
        // User exclusions and profile selections are read from layers of the built model. The
        // per-authority trace dump comes from the merged editor instead.
        logUserExclusions(fileSelectionModel.getLayer(Authority.User));
        logProfilingSelections(fileSelectionModel.getLayer(Authority.Profile));
        logSelections(finalSelectionModelEditor);
    }

    private void logUserExclusions(StandardSelection userLayer) {
        FileFiltersVisitor fileFiltersVisitor = new FileFiltersVisitor();
        userLayer.traverse(fileFiltersVisitor);

        // Each category is logged only when the visitor found something; an empty Optional
        // produces no line.
        fileFiltersVisitor.getFormatExclusions().ifPresent(exclusions ->
                LOGGER.info("Excluded formats: " + exclusions));

        fileFiltersVisitor.getFolderExclusions().ifPresent(exclusions ->
                LOGGER.info("Excluded folders: " + exclusions));

        fileFiltersVisitor.getDateExclusions().ifPresent(exclusions ->
                LOGGER.info("Files excluded by date: " + exclusions));
    }

    private void logProfilingSelections(StandardSelection profiledLayers) {
        FileFiltersVisitor fileFiltersVisitor = new FileFiltersVisitor();
        profiledLayers.traverse(fileFiltersVisitor);

        logProfilingExclusions(fileFiltersVisitor);
        logProfilingInclusions(fileFiltersVisitor);
    }

    /**
     * Folder, date and environment-variable exclusions are joined with ", " into a single line
     * after the localized label.
     */
    private void logProfilingExclusions(FileFiltersVisitor fileFiltersVisitor) {
        StringJoiner stringJoiner = new StringJoiner(", ");
        fileFiltersVisitor.getFolderExclusions().ifPresent(stringJoiner::add);
        fileFiltersVisitor.getDateExclusions().ifPresent(stringJoiner::add);
        fileFiltersVisitor.getEnvVariableExclusions().ifPresent(stringJoiner::add);

        // A zero-length joiner means no category was present, so nothing is logged. Example: a
        // folder part "A" and a date part "B" give the label followed by "A, B".
        if (stringJoiner.length() != 0)
            LOGGER.info(stringResource.getString("profiled.exclusions") + stringJoiner.toString());
    }

    private void logProfilingInclusions(FileFiltersVisitor fileFiltersVisitor) {
        StringJoiner stringJoiner = new StringJoiner(", ");
        fileFiltersVisitor.getProfilingInclusions().ifPresent(stringJoiner::add);

        // Logged only when the visitor reported profiling inclusions.
        if (stringJoiner.length() != 0)
            LOGGER.info(stringResource.getString("profiled.inclusions") + stringJoiner.toString());
    }

    private void logSelections(BasicLayeredSelectionModelEditor selectionModelEditor) {
        // Checked before the loop because every authority layer is built only for this dump.
        // Without the check that work would run even with trace disabled.
        if (!LOGGER.isTraceEnabled()) {
            return; // don't log
        }

        // Covers every Authority value in declaration order. Each layer editor is built into a
        // selection only so it can be traversed.
        for (Authority authority : Authority.values()) {
            LOGGER.trace("selections for authority '{}'", authority.name());
            selectionModelEditor.getLayerEditor(authority).build().traverse(new StandardSelectionVisitor() {
                @Override
                public void visitGlobal(Filter exclusionFilter) {
                    // global settings
                    LOGGER.trace("global exclusion filter id '{}'", exclusionFilter.getRuleId());
                }

                @Override
                public void visit(TreePath path, Optional<ItemRuleType> ruleType) {
                    // item rule
                    ruleType.ifPresent(itemRuleType -> LOGGER.trace("item {}: {}", itemRuleType, path.getFullPath(File.separator)));
                }

                // Paths use the platform separator. Each exclusion and inclusion filter writes its
                // own trace line, tagged with this node's path.
                @Override
                public void visit(TreePath path,
                                  Optional<NodeRuleType> ruleType,
                                  Iterable<ItemNameFilter> exclusionFilters,
                                  Iterable<ItemNameFilter> inclusionFilters) {

                    // visit node
                    ruleType.ifPresent(nodeRuleType -> LOGGER.trace("node {}: {}", nodeRuleType.name().toLowerCase(), path.getFullPath(File.separator)));

                    // control filters
                    exclusionFilters.forEach(itemNameFilter -> LOGGER.trace("node exclusion filter '{}': {}", itemNameFilter.getPattern(), path.getFullPath(File.separator)));
                    inclusionFilters.forEach(itemNameFilter -> LOGGER.trace("node inclusion filter '{}': {}", itemNameFilter.getPattern(), path.getFullPath(File.separator)));
                }

                // Nothing to unwind on leaving a node, because each trace line stands alone.
                @Override
                public void leaveNode() {
                }
            });
        }
    }

    /**
     * New editor filled by the last-modified override function. The caller passes its model on as
     * the second part of the final spec.
     */
    BasicLayeredSelectionModelEditor applyLastModifiedOverrideToSelectionModelEditor() {
        BasicLayeredSelectionModelEditor overrideLastModifiedSelectionModelEditor = new BasicLayeredSelectionModelEditor();
        overrideLastModifiedSelectionFunction.apply(overrideLastModifiedSelectionModelEditor);
        return overrideLastModifiedSelectionModelEditor;
    }

    /**
     * The spec holds, in this order: the merged file selection, the last-modified override,
     * mandatory patching, and a one-element offline list. The offline and patching editors are
     * rebuilt on every call.
     */
    SelectionSpec getFinalSelectionSpec(BasicLayeredSelectionModelEditor filesSelectionModelEditor,
                                        BasicSelectionModel fileSelectionModel,
                                        BasicLayeredSelectionModelEditor overrideLastModifiedSelectionModelEditor,
                                        List<BasicLayeredSelectionModelEditor> selectionModelEditors) {
        // create offline selection model editor
        BasicLayeredSelectionModelEditor offlineSelectionModelEditor = createOfflineSelectionModelEditor();

        // merge file selections with the other selection model editors
        BasicLayeredSelectionModelEditor finalSelectionModelEditor = filesSelectionModelEditor.merge(selectionModelEditors);

        // Logging runs before building, so the trace dump shows the merged editor exactly as it is
        // turned into the final model.
        logSelectionModelSpec(fileSelectionModel,finalSelectionModelEditor);

        // createMandatoryPatchingEditor runs here, so the patching function is applied once for
        // each spec built.
        return new BasicSelectionSpec(finalSelectionModelEditor.build(),
                overrideLastModifiedSelectionModelEditor.build(),
                createMandatoryPatchingEditor().build(),
                Collections.singletonList(offlineSelectionModelEditor.build()));
    }
}
