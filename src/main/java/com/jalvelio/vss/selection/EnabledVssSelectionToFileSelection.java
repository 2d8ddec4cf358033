/*
 * Translates a VSS writer selection into file selections. Configuration filters the tree model by
 * the selection, runs the unsupported-feature checks, and writes the translation into the
 * ShadowCopyFeature layers of the two given editors. It then stores the resulting per-component
 * editors, grouped by feature type, in a map that the two getters read. The getters only return
 * content after a configure call that found inclusion roots. Each such call clears the map and
 * fills it again.
 */
package com.jalvelio.vss.selection;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.feature.FeatureType;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.LayeredSelectionModelEditor;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.vss.VssFileSpecBackupType;
import com.jalvelio.vss.VssWriterComponentId;
import com.jalvelio.vss.model.VssPathResolver;
import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.vss.model.VssTreeModelToFileSelectionFileDescriptorTranslator;
import com.jalvelio.vss.model.VssTreeModelToFileSelectionResult;
import com.jalvelio.vss.model.VssTreeModelToFileSelectionTranslator;
import com.jalvelio.vss.model.VssUnsupportedFeatureDetector;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class EnabledVssSelectionToFileSelection implements VssSelectionToFileSelection {

    private final TreePathFactory treePathFactory;

    private final SelectionModel vssSelectionModel;

    private final SelectionModel vssDisabledUnchangedOptimizationSet;

    private final VssFileSpecBackupType backupTypeRequired;

    private final StringResource strRes;

    private final IssueHandler issueHandler;

    /**
     * The instance owns this map, and the getter returns it directly, so callers see later refills
     * and share any changes they make.
     */
    private final Map<FeatureType, Map<VssWriterComponentId, BasicLayeredSelectionModelEditor>> explicitlyIncludedComponentSelectionModelMap;

    private final VssPathResolver vssPathResolver;
    /**
     * The three check flags go unchanged into the unsupported-feature detector factory on every
     * configuration.
     */
    private final boolean fsrChecks;
    private final boolean backupChecks;
    private final boolean restoreChecks;

    public EnabledVssSelectionToFileSelection(SelectionModel vssSelectionModel,
            SelectionModel vssDisabledUnchangedOptimizationSet,
            VssFileSpecBackupType backupTypeRequired, TreePathFactory treePathFactory,
            VssPathResolver vssPathResolver,
            IssueHandler issueHandler, StringResource strRes, boolean fsrChecks, boolean backupChecks, boolean restoreChecks) {
        this.explicitlyIncludedComponentSelectionModelMap = Maps.newHashMap();
        this.vssPathResolver = vssPathResolver;
        // A null here fails at once, with the parameter name as the message.
        this.vssSelectionModel = Preconditions.checkNotNull(vssSelectionModel, "vssSelectionModel");
        this.vssDisabledUnchangedOptimizationSet = Preconditions.checkNotNull(vssDisabledUnchangedOptimizationSet, "vssDisabledUnchangedOptimizationSet");
        this.backupTypeRequired = Preconditions.checkNotNull(backupTypeRequired, "backupTypeRequired");
        this.treePathFactory = Preconditions.checkNotNull(treePathFactory, "treePathFactory");
        this.issueHandler = Preconditions.checkNotNull(issueHandler, "issueHandler");
        this.strRes = Preconditions.checkNotNull(strRes, "strRes");
        this.fsrChecks = fsrChecks;
        this.backupChecks = backupChecks;
        this.restoreChecks = restoreChecks;
    }

    @Override
    public Map<FeatureType, Map<VssWriterComponentId, BasicSelectionModel>> getPerComponentFileSelectionModels(TreePath mountPoint) {
        // The models are built anew from the stored editors on each call, so the result is empty
        // until a configuration with inclusion roots has run.
        return VssSelectionUtil.getPerComponentFileSelectionModels(explicitlyIncludedComponentSelectionModelMap,
                                                                   mountPoint);
    }

    @Override
    public void configure(LayeredSelectionModelEditor modelEditor, LayeredSelectionModelEditor disabledUnchangedOptimizationEditor,
            VssTreeModel vssTreeModel) {
        // No services are passed, so every translated component ends up under INTERNAL_FEATURE.
        configureWithVssBackupService(modelEditor,
                disabledUnchangedOptimizationEditor,
                vssTreeModel,
                Collections.emptyList());
    }

    @Override
    public void configureWithVssBackupService(LayeredSelectionModelEditor modelEditor,
            LayeredSelectionModelEditor disabledUnchangedOptimizationEditor,
            VssTreeModel vssTreeModel,
            List<VssServiceFeatureMapping> allVssServices) {

        // With no inclusion roots the method returns before configureImpl, so the editors and the
        // previously stored map stay as they were.
        if (!vssSelectionModel.hasInclusionRoots()) {
            return; // nothing to do
        }

        configureImpl(modelEditor, disabledUnchangedOptimizationEditor, vssTreeModel, allVssServices);
    }

    @Override
    public Map<FeatureType, Map<VssWriterComponentId, BasicLayeredSelectionModelEditor>> getExplicitlyIncludedComponentSelectionModelMap() {
        return explicitlyIncludedComponentSelectionModelMap;
    }

    /**
     * Returns the number of issues the unsupported-feature checks report; both public configure
     * methods discard it.
     */
    int configureImpl(LayeredSelectionModelEditor modelEditor, LayeredSelectionModelEditor disabledUnchangedOptimizationEditor,
            VssTreeModel vssTreeModel, List<VssServiceFeatureMapping> allVssServices) {
        // Only the parts of the tree selected for backup are checked and translated below.
        VssTreeModel vssTreeModelForBackup = vssTreeModel.filterOnBackupSelection(vssSelectionModel);
        VssUnsupportedFeatureDetector.Factory detectorFactory = new VssUnsupportedFeatureDetector.Factory(vssPathResolver,
                issueHandler,
                fsrChecks,
                backupChecks,
                restoreChecks,
                strRes);
        int numberOfIssues =  vssTreeModelForBackup.checkForUnsupportedFeatures(detectorFactory);
        // The descriptor translator gets the path factory's case-sensitivity flag, so translated
        // paths follow the same casing rules as the tree paths.
        VssTreeModelToFileSelectionFileDescriptorTranslator fileDescriptorTranslator =
                new VssTreeModelToFileSelectionFileDescriptorTranslator(treePathFactory.isCaseSensitive());
        VssTreeModelToFileSelectionTranslator translator = new VssTreeModelToFileSelectionTranslator(fileDescriptorTranslator,
                vssPathResolver,
                backupTypeRequired,
                vssDisabledUnchangedOptimizationSet,
                strRes);
        // Only the ShadowCopyFeature layer of each editor is written: the main editor gets the
        // selection and the optimization editor gets the matching layer.
        VssTreeModelToFileSelectionResult result = translator.apply(vssTreeModelForBackup,
                modelEditor.getLayerEditor(Authority.ShadowCopyFeature),
                disabledUnchangedOptimizationEditor.getLayerEditor(Authority.ShadowCopyFeature));
        // The map is rebuilt only after translation returns, so an exception in an earlier step
        // leaves the previous contents in place.
        buildSelectionModelMap(result.getComponentFileSelectionMap(), allVssServices);
        return numberOfIssues;
    }

    /*
     * Groups the component editors by the feature whose writers they belong to;
     * without any services, all of them go under the internal feature.
     */
    private void buildSelectionModelMap(Map<VssWriterComponentId, BasicLayeredSelectionModelEditor> componentFileSelectionMap,
            List<VssServiceFeatureMapping> allVssServices) {
        // Clearing first drops groupings left by an earlier configuration.
        explicitlyIncludedComponentSelectionModelMap.clear();
        if (!allVssServices.isEmpty()) {
            allVssServices.forEach(vssService -> {
                Map<VssWriterComponentId, BasicLayeredSelectionModelEditor> perFeatureWriterIdEditorMap = Maps.newHashMap();
                componentFileSelectionMap.forEach((id, editor) -> {
                    // A component whose writer class id is listed by several services goes under
                    // each of their features, and one listed by none is dropped. Example: services
                    // A {w1} and B {w1, w2} put a w1 component in both maps and a w2 component
                    // only in B's map.
                    if (vssService.getWriterIds().contains(id.getWriterId().getClassId())) {
                        perFeatureWriterIdEditorMap.put(id, editor);
                    }
                });
                // Every service gets an entry even when nothing matched, and a later service with
                // the same feature type replaces the earlier entry.
                explicitlyIncludedComponentSelectionModelMap.put(vssService.getFeatureType(), perFeatureWriterIdEditorMap);
            });
        } else {
            Map<VssWriterComponentId, BasicLayeredSelectionModelEditor> perFeatureWriterIdEditorMap = Maps.newHashMap();
            // The entries are copied into a new map instead of storing the translator's own map.
            componentFileSelectionMap.forEach(perFeatureWriterIdEditorMap::put);
            explicitlyIncludedComponentSelectionModelMap.put(FeatureType.INTERNAL_FEATURE, perFeatureWriterIdEditorMap);
        }
    }

}
