/*
 * Adds the restore-stage checks and component listing to the shared scan support. checksOnRestore
 * first runs the offline-entity check over the selected component paths against the live tree,
 * then compares the selected writer class ids with the writers present in the live tree. Each
 * check reports fatal issues to the handler and throws VssOfflineWriterException when anything is
 * missing, so it returns normally only if both pass. getWriterRestorableComponents refuses to go
 * on if the tree reports unsupported features, and otherwise pairs each explicitly included
 * component with its writer id.
 */
package com.jalvelio.vss.scan;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.vss.VolumeShadowCopyService;
import com.jalvelio.vss.VssOfflineEntityDetector;
import com.jalvelio.vss.VssUnsupportedFeatureException;
import com.jalvelio.vss.VssWriterComponent;
import com.jalvelio.vss.VssWriterComponentId;
import com.jalvelio.vss.model.VssPathResolver;
import com.jalvelio.vss.model.VssTreeComponentModel;
import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.vss.model.VssTreeWriterInstanceModel;
import com.jalvelio.vss.model.VssTreeWriterModel;
import com.jalvelio.vss.model.VssUnsupportedFeatureDetector;
import com.jalvelio.vss.selection.VssExplicitInclusionServiceFactory;
import com.jalvelio.vss.selection.VssSelectionModelConfiguratorFactory;
import com.jalvelio.vsstypes.GeneralVssException;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility functions used to implement the Scanner functionality for various
 * stages of a VSS backup.
 * 
 */
public class RestoreScanConfigurationSupport extends ScanConfigurationSupport {

  private static final Logger LOGGER = LoggerFactory.getLogger(RestoreScanConfigurationSupport.class);

  /**
   * Only used to build the unsupported-feature detector factory in getWriterRestorableComponents.
   */
  private final VssPathResolver vssPathResolver;

  public RestoreScanConfigurationSupport(StringResource strRes,
                                         VssPathResolver vssPathResolver,
                                         Set<UUID> selectedWriterClassIds,
                                         SelectionSpecFactory vssWriterSelectionSpecFactory,
                                         VolumeShadowCopyService volumeShadowCopyService,
                                         VssExplicitInclusionServiceFactory vssExplicitInclusionServiceFactory,
                                         VssSelectionModelConfiguratorFactory vssSelectionModelConfiguratorFactory,
                                         VssOfflineEntityDetector vssOfflineEntityDetector)
  {
    super(strRes, selectedWriterClassIds, vssWriterSelectionSpecFactory,
        volumeShadowCopyService, vssExplicitInclusionServiceFactory,
        vssSelectionModelConfiguratorFactory, vssOfflineEntityDetector);
    this.vssPathResolver = vssPathResolver;
  }

  /**
   * @return A {@link SelectionModel} tracking which {@link VssWriterComponent
   *         VssWriterComponents} should be included in the VSS backup.
   */
  public SelectionModel getWriterSelectionModel()
  {
    // Reads the model from the writer spec supplied through the base class, the same source
    // getSelectedWriterComponentPaths uses.
    return getWriterSelectionSpec().getSelectionModel();
  }

  public void checksOnRestore(VssTreeModel loadedModel,
                              VssTreeModel liveModel,
                              IssueHandler issueHandler)
                                  throws GeneralVssException
  {
    // Runs first because checkForOfflineVssEntities throws on any fatal issue, so the writer check
    // below is reached only when no required component is offline.
    checkForOfflineVssEntities(issueHandler, liveModel, getSelectedWriterComponentPaths());
    checkForOfflineWriters(issueHandler, liveModel, loadedModel);
  }

  /**
   * Returns normally only when every selected writer class id appears in the live model; otherwise
   * it reports every missing writer and then always throws.
   */
  void checkForOfflineWriters(IssueHandler issueHandler,
                              VssTreeModel liveModel,
                              VssTreeModel loadedModel)
                                  throws GeneralVssException
  {
    final Set<UUID> liveWriterIds = liveModel.getWriterClassIds();
    // The selected ids are copied into a new set before the difference, and immutableCopy
    // snapshots the result so later changes to either set cannot alter it; e.g. selected {A, B, C}
    // with live {A} gives offline {B, C}.
    final Set<UUID> offlineWriterIds = Sets.difference(Sets.newHashSet(getSelectedWriterClassIds()), liveWriterIds).immutableCopy();
    if (offlineWriterIds.isEmpty()) {
      // No offline writers.
      return;
    }

    // Collects the offline ids that the loaded model can describe by instance name, so the loop at
    // the end can report the rest by id only.
    final Set<UUID> knownWriters = Sets.newHashSetWithExpectedSize(offlineWriterIds.size());
    for (final VssTreeWriterModel writerModel : loadedModel.getWriters()) {
      final UUID classId = writerModel.getClassId();
      if (offlineWriterIds.contains(classId)) {
        // One fatal issue is raised per instance, so a writer with two instances yields two
        // issues; a writer with no instances is never added to knownWriters and falls through to
        // the id-only message below.
        for (final VssTreeWriterInstanceModel instanceModel : writerModel.getInstances()) {
          final Issue issue = Issue.fatal("vss.selected.writer.0.is.offline.1", instanceModel.getMetadata().getName(), classId.toString());
          issueHandler.handle(issue);
          LOGGER.error(issue.format(strRes));
          knownWriters.add(classId);
        }
      }
    }

    // Now check for any writers we didn't know about.
    for (final UUID writer : Sets.difference(offlineWriterIds, knownWriters)) {
      // Covers offline ids that are absent from the loaded model or that have no instances there.
      final Issue issue = Issue.fatal("vss.selected.writer.0.is.offline", writer.toString());
      issueHandler.handle(issue);
      LOGGER.error(issue.format(strRes));
    }

    // The message depends only on the number of offline ids, not on how many issues were raised;
    // e.g. offline {B, C} gives the counted message with 2.
    if (offlineWriterIds.size() == 1) {
      throw new VssOfflineWriterException(strRes.getString("vss.a.selected.writer.was.not.found"));
    } else {
      Preconditions.checkState(offlineWriterIds.size() > 1);
      throw new VssOfflineWriterException(MessageFormat.format(strRes.getString("vss.0.selected.writers.were.not.found"), offlineWriterIds.size()));
    }
  }

  /**
   * Gets the list of {@link VssWriterComponentId VssWriterComponentIds}
   * belonging to available writer components.
   * 
   * Ensures that components of each returned writer must be able to be included
   * in their entirety. That is, when a writer's component is enumerated, it
   * must be able to be restored.
   * 
   * @param vssTreeModel
   *          The current writer which has been scanned and verified for restore
   *          components.
   * @param issueHandler
   *          handler for any {@link Issue Issues} encountered
   * @return collection of explicitly included {@link VssWriterComponentId
   *         VssWriterComponentIds}
   */
  public List<VssWriterComponentInfo> getWriterRestorableComponents(VssTreeModel vssTreeModel, IssueHandler issueHandler)
  {
    // The detector factory gets the path resolver, the caller's issue handler and three fixed
    // flags, so detected features reach the same handler.
    final VssUnsupportedFeatureDetector.Factory detectorFactory = new VssUnsupportedFeatureDetector.Factory(vssPathResolver, issueHandler, false, true, true, strRes);
    final int issueCount = vssTreeModel.checkForUnsupportedFeatures(detectorFactory);
    // Any positive count aborts before any component is collected.
    if (issueCount > 0) {
      throw new VssUnsupportedFeatureException(strRes.getString("vss.unsupported.feature.detected"));
    }
    List<VssWriterComponentInfo> componentIds = Lists.newArrayList();
    // Uses the tree model's own explicit inclusion list rather than the selection-model based
    // getExplicitlyIncludedComponents of the base class.
    for (VssWriterComponentId componentId : vssTreeModel.getExplicitlyIncludedComponentsForBackup()) {
      VssTreeComponentModel component = vssTreeModel.getComponentById(componentId);
      // Each entry pairs the component id's writer id with the component's backup component.
      componentIds.add(new VssWriterComponentInfo(componentId.getWriterId(), component.getBackupComponent().get()));
    }
    return componentIds;
  }
}
