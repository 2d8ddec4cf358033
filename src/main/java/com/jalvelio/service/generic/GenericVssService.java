/*
 * VSS service for generic writers that interprets nothing writer-specific on top of a shared
 * writer selection editor. Each snapForBackup or snapForSize call gives the returned service its
 * own copy of that editor and builds the selection from it once. That snapshot derives writer
 * class ids from the root of each inclusion path via the toolkit and hands out the copied editor
 * as its writer editor. It returns empty selections, empty metadata and empty resolvers, and its
 * lifecycle callbacks do nothing.
 */
package com.jalvelio.service.generic;

import com.jalvelio.common.FileRedirectTracker;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.feature.FeatureType;
import com.jalvelio.common.file.FeatureFileSelections;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.meta.MetaDataItemsSource;
import com.jalvelio.common.meta.MetaInput;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.vss.VssBackupService;
import com.jalvelio.common.vss.VssComponentCompleted;
import com.jalvelio.common.vss.VssService;
import com.jalvelio.common.vss.VssServiceCustomizer;
import com.jalvelio.common.vss.VssSizeService;
import com.jalvelio.common.vss.VssWriterEditors;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.vss.VssComponentIssueResolver;
import com.jalvelio.vss.VssComponentMessageResolver;
import com.jalvelio.vss.VssOfflineEntityDetector;
import com.jalvelio.vss.VssSelectionModelCheck;
import com.jalvelio.vss.model.VssPathResolver;
import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.vss.scan.VssComponentCheckFactory;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * VSS service for generic writers, without writer-specific interpretation
 */
class GenericVssService implements VssService {

  private final StringResource strRes;
  private final GenericVssToolkit vssToolkit;
  /**
   * The shared editor is never handed out directly; snap passes only copy() results to the
   * services it creates.
   */
  private final BasicLayeredSelectionModelEditor vssWriterSelectionModelEditor;

  GenericVssService(StringResource strRes,
                    GenericVssToolkit genericVssToolkit,
                    BasicLayeredSelectionModelEditor vssWriterSelectionModelEditor) {
    this.strRes = strRes;
    this.vssToolkit = genericVssToolkit;
    this.vssWriterSelectionModelEditor = vssWriterSelectionModelEditor;
  }

  @Override
  public VssBackupService snapForBackup(List<VssServiceCustomizer> customizers,
                                        VssPathResolver vssPathResolver,
                                        SettingStore settingStore) {
    // Backup and size snapshots are built the same way; the customizers, path resolver and
    // settings are not consulted here.
    return snap();
  }

  @Override
  public VssSizeService snapForSize(List<VssServiceCustomizer> customizers,
                                    VssPathResolver vssPathResolver,
                                    SettingStore settingStore) {
    return snap();
  }

  private GenericVssBackupService snap() {
    // The snapshot takes copy() of the editor rather than the shared instance itself.
    return new GenericVssBackupService(vssWriterSelectionModelEditor.copy());
  }

  /**
   * One class serves both backup and size roles, so both snap methods return the same kind of
   * object.
   */
  private class GenericVssBackupService implements VssBackupService, VssSizeService {
    private final BasicLayeredSelectionModelEditor snappedVssWriterSelectionModelEditor;
    private final BasicSelectionModel snappedBasicSelectionModel;

    GenericVssBackupService(BasicLayeredSelectionModelEditor snappedVssWriterSelectionModelEditor) {
      this.snappedVssWriterSelectionModelEditor = snappedVssWriterSelectionModelEditor;
      // The selection is built once here. hasSelection, both writer id sets and
      // isSupportedForAnalysis all read this single build rather than rebuilding from the editor.
      this.snappedBasicSelectionModel = snappedVssWriterSelectionModelEditor.build();
    }

    public String getName() {
      return strRes.getString("ui.vss.writers");
    }

    public boolean hasSelection() {
      return snappedBasicSelectionModel.hasInclusionRoots();
    }

    public Set<UUID> getSelectedWriterClassIds() {
      // Each inclusion root's path root name is parsed as a writer class UUID, and duplicates
      // collapse into one entry. For example, two roots under the same writer yield a one-element
      // set, and no inclusion roots yield an empty set.
      return ImmutableSet.copyOf(vssToolkit.getWriterClassIds(snappedBasicSelectionModel));
    }

    @Override
    public Set<UUID> getAllWriterClassIds() {
      // This is identical to getSelectedWriterClassIds: for generic writers, the set of all
      // writers is exactly the selected set.
      return ImmutableSet.copyOf(vssToolkit.getWriterClassIds(snappedBasicSelectionModel));
    }

    public void initialise() throws IOException {
    }

    public void initializeLastBackup(Optional<MetaInput> lastBackupInput) {
    }

    public FeatureFileSelections getFeatureFileSelections(Iterable<Volume> volumes,
                                                          VssTreeModel liveModel,
                                                          FileRedirectTracker fileRedirectTracker) {
      // A new, empty editor means no files are selected for this feature type.
      return new FeatureFileSelections(FeatureType.GENERIC_VSS, new BasicLayeredSelectionModelEditor());
    }

    public boolean fsrChecks() {
      return false;
    }

    public boolean backupChecks() {
      return true;
    }

    public boolean restoreChecks() {
      return true;
    }

    public boolean enableBackupBootableSystemState() {
      return false;
    }

    @Override
    public VssWriterEditors getVssWriterEditors(IssueHandler issueHandler) {
      // the incoming issue handler is not used
      return new VssWriterEditors(
              snappedVssWriterSelectionModelEditor,
              new BasicLayeredSelectionModelEditor(),
              new BasicLayeredSelectionModelEditor()
      );
    }

    @Override
    public void update(VssTreeModel vssTreeModel) {
    }

    public void backupComponentsCompleted(long backupDateInSeconds, Map<TreePath, VssComponentCompleted> components) {
    }

    public MetaDataItemsSource getMetaItems() {
      return MetaDataItemsSource.empty();
    }

    @Override
    public VssSelectionModelCheck getVssSelectionModelCheck() {
      return new AbsentVssFileSelectionCheck();
    }

    public VssComponentCheckFactory getVssComponentCheckFactory() {
      return VssComponentCheckFactory.empty();
    }

    public Optional<VssOfflineEntityDetector> offlineForBackup() {
      return Optional.empty();
    }

    public Optional<VssComponentMessageResolver> backupAdded() {
      return Optional.empty();
    }

    public Optional<VssComponentMessageResolver> backupSuccess() {
      return Optional.empty();
    }

    public Optional<VssComponentIssueResolver> backupFailed() {
      return Optional.empty();
    }

    @Override
    public FeatureType getFeatureType() {
      return FeatureType.GENERIC_VSS;
    }

    public boolean isSupportedForAnalysis() {
      // Analysis is supported exactly when the snapshot has at least one inclusion root.
      return hasSelection();
    }
  }
}
