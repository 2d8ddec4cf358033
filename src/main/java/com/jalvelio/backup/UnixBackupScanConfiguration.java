/*
 * Supplies the Unix snapshot backup calculator with its metadata items and the selection spec to
 * back up. getSelectionSpec builds the local-files selection and checks it. It then gathers
 * selection editors from each enabled feature service and from the custom feature selections. It
 * hands them, with the last-modified override editor, to the inherited getFinalSelectionSpec. The
 * feature services and metadata set are injected once and reused on every call.
 */
package com.jalvelio.backup;

import com.jalvelio.backup.calculator.UnixSnapshotBackupCalculator;
import com.jalvelio.backup.check.SelectionModelCheck;
import com.jalvelio.backup.estimation.MountPointInclusionRootBackupEstimation;
import com.jalvelio.backup.tracking.FeatureSelections;
import com.jalvelio.backup.tracking.FeatureStatsAccumulatorService;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.FileRedirectTracker;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.feature.FeatureType;
import com.jalvelio.common.file.FeatureFileSelections;
import com.jalvelio.common.file.FileSelectionEditorService;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.meta.MetaDataItem;
import com.jalvelio.scan.FileSelectionModelEditorFunction;
import com.jalvelio.scan.SelectionModelEditorFunction;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.SelectionSpec;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.stage.manager.factories.BackupStageManagerFactory;
import com.jalvelio.vss.model.VssTreeModel;
import com.google.common.collect.Lists;
import com.talrotro.volsnap.SnapshotClient;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnixBackupScanConfiguration extends GeneralBackupCalculatorScanConfiguration implements UnixSnapshotBackupCalculator.ScanConfiguration {

    private static final Logger LOGGER = LoggerFactory.getLogger(UnixBackupScanConfiguration.class);

    /**
     * Iterated on each getSelectionSpec call; the order it yields decides the order of editors in
     * the list passed on.
     */
    private final Iterable<FileSelectionEditorService> enabledFileSelectionServices;
    private final Set<MetaDataItem> metaDataItemsSet;

    public UnixBackupScanConfiguration(UUID accountId,
                                       FileSelectionModelEditorFunction fileSelectionModelEditorFunction,
                                       SelectionModelEditorFunction overrideLastModifiedSelectionFunction,
                                       SelectionModelEditorFunction mandatoryPatchingFunction,
                                       Iterable<FileSelectionEditorService> enabledFileSelectionServices,
                                       Set<MetaDataItem> metaDataItemsSet,
                                       MountPointInclusionRootBackupEstimation.NetworkConnectionManagerFactory networkConnectionManagerFactoryForMountPointEstimation,
                                       MountPointInclusionRootBackupCalculation.NetworkConnectionManagerFactory networkConnectionManagerFactoryForMountPointCalculation,
                                       StringResource strRes,
                                       BackupStageManagerFactory backupStageManagerFactory,
                                       FileRedirectTracker fileRedirectTracker,
                                       FeatureStatsAccumulatorService backupStatsReportingAccumulatorService,
                                       SelectionModelCheck selectionModelCheckService) {
        super(LOGGER, strRes, fileRedirectTracker, backupStageManagerFactory, fileSelectionModelEditorFunction, overrideLastModifiedSelectionFunction, mandatoryPatchingFunction, accountId, networkConnectionManagerFactoryForMountPointEstimation, networkConnectionManagerFactoryForMountPointCalculation, backupStatsReportingAccumulatorService, selectionModelCheckService);
        this.enabledFileSelectionServices = enabledFileSelectionServices;
        this.metaDataItemsSet = metaDataItemsSet;

    }

    /**
     * Returns the injected set itself, so the caller sees any later change made to that set
     * object.
     */
    @Override
    public Iterable<MetaDataItem> getMetaDataItems() {
        return metaDataItemsSet;
    }

    @Override
    public SelectionSpec getSelectionSpec(SnapshotClient snapshotClient, Iterable<Volume> volumes, IssueHandler issueHandler, CancellationToken cancellationToken) {
        // The local-file editor and the model built from it are both passed to
        // getFinalSelectionSpec; the check runs on that model before any feature editor is
        // gathered.
        BasicLayeredSelectionModelEditor filesSelectionModelEditor = loadBackupSelection(volumes);
        final BasicSelectionModel fileSelectionModel = filesSelectionModelEditor.build();
        checkSelectionModel(fileSelectionModel, issueHandler);

        FeatureSelections featureSelections = new FeatureSelections();
        // Local files are registered as the first feature, but their editor is kept out of
        // selectionModelEditors and passed separately at the end.
        featureSelections.add(new FeatureFileSelections(FeatureType.LOCAL_FILES, filesSelectionModelEditor));

        List<BasicLayeredSelectionModelEditor> selectionModelEditors = Lists.newArrayList();
        // Fills both collections in place: each enabled service adds one editor and one feature
        // selection.
        applyEnabledFileSelectionServicesToEditors(volumes, featureSelections, selectionModelEditors);

        BasicLayeredSelectionModelEditor overrideLastModifiedSelectionModelEditor = applyLastModifiedOverrideToSelectionModelEditor();

        // Custom selections go into both featureSelections and the editor list, after the enabled
        // services' editors, so custom editors come last.
        List<FeatureFileSelections> customFeatureFileSelections = getCustomFeatureFileSelections();
        addFeatureSelections(featureSelections.add(customFeatureFileSelections));
        addToSelectionModelEditors(selectionModelEditors, customFeatureFileSelections);

        return getFinalSelectionSpec(filesSelectionModelEditor, fileSelectionModel, overrideLastModifiedSelectionModelEditor, selectionModelEditors);
    }

    /**
     * Mutates both passed collections; with no enabled services they stay unchanged. An exception
     * from a service stops the loop, leaving the earlier services' entries in place.
     */
    private void applyEnabledFileSelectionServicesToEditors(Iterable<Volume> volumes, FeatureSelections featureSelections, List<BasicLayeredSelectionModelEditor> selectionModelEditors) {
        // Add the selection model editors for the known features
        this.enabledFileSelectionServices.forEach(
                i -> {
                    // Each service is given the volumes, an empty VSS tree model and the inherited
                    // redirect tracker, so no VSS tree data feeds these selections.
                    FeatureFileSelections featureFileSelections = i.getFeatureFileSelections(volumes, VssTreeModel.empty(), getFileRedirectTracker());
                    selectionModelEditors.add(featureFileSelections.getSelectionModelEditor());
                    featureSelections.add(featureFileSelections);
                }
        );
    }
}
