/*
 * Performs the server-side work for the system state backup tree: it fetches the transfer model
 * over REST, builds the UI root tree from it, and forwards include, exclude, remove, clear and
 * forget actions as node paths to the selection and mutation services. A single selection state
 * model lives as long as the service and is shared by every root it builds; each build installs a
 * freshly loaded editor in it. The most recently built root is kept so that resetStateModel can
 * clear its cached state too. Default inclusion depends on the full-system-backup feature flag and
 * a user setting.
 */
package com.jalvelio.ui.systemstate;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.dto.systemstate.SystemStateTransferModel;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.SelectionIO;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.ui.RestService;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.model.FullSystemBackupModel;
import com.jalvelio.ui.model.IncludeAllDefaultStrategy;
import com.jalvelio.ui.rest.UiMutationService;
import com.jalvelio.ui.rest.UiSelectionService;
import com.jalvelio.ui.settings.UiDefaultIncludeSystemStateSetting;
import com.jalvelio.ui.settings.UiSettings;
import com.jalvelio.ui.settings.UiVssEnabledSetting;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class SystemStateUiBackupService {

  private final TreePathFactory treePathFactory;
  private final RestService restService;
  private final SystemStateUiImages systemStateUiImages;
  private final SystemStateUiSelectionStateModel stateModel;
  private final FullSystemBackupModel fullSystemBackupModel;
  private final SystemStateUiModelIO modelIO;
  private final UiMutationService mutationService;
  private final UiSelectionService selectionService;
  private final UiSettings settings;
  private final UiVssEnabledSetting uiVssEnabledSetting;
  private final UiDefaultIncludeSystemStateSetting uiDefaultIncludeSystemStateSetting;
  private final UiPreconditions uiPreconditions;

  /**
   * Last root built by getSystemStateUiRoot; null until the first build, which resetStateModel
   * checks.
   */
  private SystemStateUiRoot model;

  @Autowired
  SystemStateUiBackupService(
      UiPreconditions uiPreconditions,
      TreePathFactory treePathFactory,
      RestService restService,
      SystemStateUiImages systemStateUiImages,
      FullSystemBackupModel fullSystemBackupModel,
      SystemStateUiModelIO modelIO,
      UiMutationService.Factory mutationServiceFactory,
      UiSelectionService.Factory selectionServiceFactory,
      UiSettings settings,
      UiVssEnabledSetting uiVssEnabledSetting,
      UiDefaultIncludeSystemStateSetting uiDefaultIncludeSystemStateSetting) {
    this.uiPreconditions = uiPreconditions;
    this.treePathFactory = treePathFactory;
    this.restService = restService;
    this.systemStateUiImages = systemStateUiImages;
    this.fullSystemBackupModel = fullSystemBackupModel;
    this.modelIO = modelIO;
    this.settings = settings;
    this.uiVssEnabledSetting = uiVssEnabledSetting;
    this.uiDefaultIncludeSystemStateSetting = uiDefaultIncludeSystemStateSetting;
    // The default strategy gets a method reference rather than a value, so the flag and setting
    // are read when the strategy calls it, not fixed here.
    this.stateModel = new SystemStateUiSelectionStateModel(treePathFactory.create(), new IncludeAllDefaultStrategy(
        this::shouldIncludeAll, treePathFactory.create()));
    // Forget goes through the mutation service built on the model path; the other four actions go
    // through the selection service. Both are created once and reused.
    this.mutationService = mutationServiceFactory.create("systemstate/model");
    this.selectionService = selectionServiceFactory.create("systemstate/selection");
  }

  private boolean shouldIncludeAll() {
    // Include-all applies when the full system backup feature is included or the user setting is
    // on; the setting is not read when the feature flag is already true.
    return fullSystemBackupModel.isFeatureIncluded() || uiDefaultIncludeSystemStateSetting.getValue(settings);
  }

  SystemStateUiRoot getBackupModel() {
    // Blocks on a REST call, so it must not run on the UI thread; the controller reaches it
    // through the async request service.
    uiPreconditions.checkBackgroundThread();
    SystemStateTransferModel transferModel =
        restService.getForObject("systemstate", SystemStateTransferModel.class);
    final SystemStateUiRoot systemStateUiRoot = getSystemStateUiRoot(transferModel);
    // The reset runs after getSystemStateUiRoot has stored the new root, so both the shared state
    // model and the new root start from clean state.
    resetStateModel();
    return systemStateUiRoot;
  }

  SystemStateUiRoot getSystemStateUiRoot(SystemStateTransferModel transferModel) {
    // A new editor is filled from the transfer model's selection rules under user authority at the
    // empty path. It is installed in the shared state model before the writers are loaded against
    // it.
    BasicLayeredSelectionModelEditor editor = new BasicLayeredSelectionModelEditor();
    TreePath emptyPath = treePathFactory.create();
    SelectionIO.load(transferModel.getSelectionModel(), emptyPath, editor, Authority.User);
    stateModel.setEditor(editor);
    SystemStateUiRoot root =
        new SystemStateUiRoot(
            emptyPath,
            systemStateUiImages,
            stateModel,
            false,
            modelIO.loadSortedWriters(stateModel, transferModel.getWriters()));
    // The source factory also calls this method directly, so that path likewise replaces the root
    // that resets act on.
    this.model = root;
    return root;
  }

  /**
   * Entries are addressed on the server by their tree path split into string segments.
   */
  private String[] getEntryPath(SystemStateUiTreeEntry entry) {
    return entry.getPath().toStringArray();
  }

  public void include(SystemStateUiTreeEntry entry) {
    selectionService.includeNode(getEntryPath(entry));
  }

  public void exclude(SystemStateUiTreeEntry entry) {
    selectionService.excludeNode(getEntryPath(entry));
  }

  public void remove(SystemStateUiTreeEntry entry) {
    selectionService.removeNode(getEntryPath(entry));
  }

  public void clear(SystemStateUiTreeEntry entry) {
    selectionService.clearNode(getEntryPath(entry));
  }

  public void forget(SystemStateUiTreeEntry entry) {
    mutationService.forgetNode(getEntryPath(entry));
  }

  Options getOptions() {
    uiPreconditions.checkBackgroundThread();
    return new Options(uiVssEnabledSetting.getValue(settings));
  }

  void resetStateModel() {
    // The shared state model is always reset; the root is reset only once one has been built.
    stateModel.reset();
    if (model != null) {
      model.resetState();
    }
  }

  /**
   * Immutable value carried from the background request back to the controller's UI callback; the
   * controller shows the VSS warning when fileVssEnabled is false.
   */
  static class Options {
    private final boolean fileVssEnabled;

    Options(boolean fileVssEnabled) {
      this.fileVssEnabled = fileVssEnabled;
    }

    boolean isFileVssEnabled() {
      return fileVssEnabled;
    }
  }
}
