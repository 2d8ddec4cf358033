/*
 * Builds the Hyper-V backup tree shown in the UI from a transfer model fetched over REST, and
 * sends per-entry selection changes back through REST services. getBackupModel fetches "hyperv",
 * loads its selection rules into a fresh editor on the shared stateModel, turns the single server
 * into a HyperVUiRoot that becomes the current model, and then resets cached state. The stateModel
 * and model fields persist across loads, so each load replaces the editor and the root. getOptions
 * refreshes the offline mode from settings and reads the file VSS setting.
 */
package com.jalvelio.ui.hyperv;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.dto.hyperv.HyperVTransferModel;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.SelectionIO;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.ui.RestService;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.model.FullSystemBackupModel;
import com.jalvelio.ui.model.IncludeAllDefaultStrategy;
import com.jalvelio.ui.rest.UiMutationService;
import com.jalvelio.ui.rest.UiSelectionService;
import com.jalvelio.ui.settings.UiDefaultIncludeHyperVSetting;
import com.jalvelio.ui.settings.UiSettings;
import com.jalvelio.ui.settings.UiVssEnabledSetting;
import com.jalvelio.ui.vss.VssUiOfflineMode;
import com.jalvelio.ui.vss.VssUiOfflineModeProperty;
import com.google.common.base.Preconditions;

import java.util.Optional;

import lombok.val;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HyperVUiBackupService {

    private final UiPreconditions uiPreconditions;
    private final TreePathFactory treePathFactory;
    private final RestService restService;
    private final HyperVUiModelIO modelIO;
    private final HyperVUiImages uiImages;
    private final FullSystemBackupModel fullSystemBackupModel;
    private final UiSettings settings;
    private final UiVssEnabledSetting uiVssEnabledSetting;

    private final HyperVUiSelectionStateModel stateModel;
    private final UiMutationService mutationService;
    private final UiSelectionService selectionService;
    private final VssUiOfflineModeProperty.Impl offlineModeProperty;
    private final UiDefaultIncludeHyperVSetting uiDefaultIncludeHyperVSetting;

    /**
     * Starts as the empty model so resetStateModel has something to reset before the first
     * getUiRoot call.
     */
    private HyperVUiModel model = HyperVUiModel.empty();

    @Autowired
    public HyperVUiBackupService(UiPreconditions uiPreconditions,
                                 TreePathFactory treePathFactory,
                                 RestService restService,
                                 HyperVUiModelIO modelIO,
                                 HyperVUiImages uiImages,
                                 FullSystemBackupModel fullSystemBackupModel,
                                 UiMutationService.Factory mutationServiceFactory,
                                 UiSelectionService.Factory selectionServiceFactory,
                                 UiSettings settings,
                                 UiVssEnabledSetting uiVssEnabledSetting,
                                 HyperVUiOfflineRetentionModeSetting offlineRetentionModeSetting,
                                 UiDefaultIncludeHyperVSetting uiDefaultIncludeHyperVSetting) {
        this.uiPreconditions = uiPreconditions;
        this.treePathFactory = treePathFactory;
        this.restService = restService;
        this.modelIO = modelIO;
        this.uiImages = uiImages;
        this.fullSystemBackupModel = fullSystemBackupModel;
        this.settings = settings;
        this.uiVssEnabledSetting = uiVssEnabledSetting;
        this.uiDefaultIncludeHyperVSetting = uiDefaultIncludeHyperVSetting;

        // Both the state model and its default strategy are rooted at the empty path.
        // shouldInclude is passed as a method reference, so the strategy can ask for the current
        // settings each time instead of a value fixed at construction.
        stateModel = new HyperVUiSelectionStateModel(
            treePathFactory.create(new String[0]),
            new IncludeAllDefaultStrategy(this::shouldInclude, treePathFactory.create(new String[0])));

        // Each service is bound to its own resource name: model changes go to "hyperv/model" and
        // selection changes to "hyperv/selection".
        mutationService = mutationServiceFactory.create("hyperv/model");
        selectionService = selectionServiceFactory.create("hyperv/selection");

        // The offline mode starts as DISABLED and is read from and written to the offline
        // retention setting in UiSettings. The anonymous accessor captures the constructor's
        // setting parameter, which is never stored in a field.
        offlineModeProperty = new VssUiOfflineModeProperty.Impl(
            uiPreconditions,
            VssUiOfflineMode.DISABLED,
            new VssUiOfflineModeProperty.Accessor() {
                @Override
                public VssUiOfflineMode read() {
                    return offlineRetentionModeSetting.getValue(settings);
                }

                @Override
                public void write(VssUiOfflineMode mode) {
                    offlineRetentionModeSetting.setValue(settings, mode);
                }
            });
    }

    /**
     * Included by default if either source says so. For example, if the feature is not part of the
     * full system backup but the default-include setting is true, this returns true.
     */
    private boolean shouldInclude() {
        return fullSystemBackupModel.isFeatureIncluded() || uiDefaultIncludeHyperVSetting.getValue(settings);
    }

    /**
     * Must run off the UI thread. getUiRoot replaces model before resetStateModel runs, so the
     * reset reaches the new tree and not the previous one.
     */
    public HyperVUiRoot getBackupModel() {
        uiPreconditions.checkBackgroundThread();
        val transferModel = restService.getForObject("hyperv", HyperVTransferModel.class);
        val uiRoot = getUiRoot(transferModel);
        resetStateModel();
        return uiRoot;
    }

    /**
     * Package-private so the source factory can build a root from a model it already has. Unlike
     * getBackupModel, it does no thread check and no reset.
     */
    HyperVUiRoot getUiRoot(HyperVTransferModel transferModel) {
        val server = getHyperVUiServer(transferModel);
        val root = new HyperVUiRoot(stateModel, uiImages, server, false);
        model = root;
        return root;
    }

    /**
     * The editor must be set on stateModel before loadSortedServers receives that model. Rules are
     * loaded with User authority at the root path. An empty server list gives Optional.empty, and
     * more than one server throws IllegalStateException.
     */
    private Optional<HyperVUiServer> getHyperVUiServer(HyperVTransferModel transferModel) {
        BasicLayeredSelectionModelEditor editor = new BasicLayeredSelectionModelEditor();
        TreePath emptyPath = treePathFactory.create(new String[0]);
        SelectionIO.load(transferModel.getSelectionModel(), emptyPath, editor, new Authority[]{Authority.User});
        stateModel.setEditor(editor);

        val servers = modelIO.loadSortedServers(stateModel, transferModel.getServers(), false, offlineModeProperty);
        Preconditions.checkState(servers.size() <= 1, "multiple hyper-v servers unsupported");
        return servers.stream().findAny();
    }

    /**
     * REST services address entries by their tree path as a string array.
     */
    private String[] getEntryPath(HyperVUiTreeEntry entry) {
        return entry.getPath().toStringArray();
    }

    /**
     * The selection actions here only send the entry's path to the selection service. They do not
     * touch the local stateModel; the tree entries update that themselves.
     */
    public void include(HyperVUiTreeEntry entry) {
        selectionService.includeNode(getEntryPath(entry));
    }

    public void exclude(HyperVUiTreeEntry entry) {
        selectionService.excludeNode(getEntryPath(entry));
    }

    public void remove(HyperVUiTreeEntry entry) {
        selectionService.removeNode(getEntryPath(entry));
    }

    public void clear(HyperVUiTreeEntry entry) {
        selectionService.clearNode(getEntryPath(entry));
    }

    /**
     * Forgetting is a model mutation, so it goes to the mutation service rather than the selection
     * service.
     */
    public void forget(HyperVUiTreeEntry entry) {
        mutationService.forgetNode(getEntryPath(entry));
    }

    /**
     * Loads the offline mode and the current options.
     *
     * @return updated options
     */
    public Options getOptions() {
        // Must run off the UI thread. The offline mode is loaded first, and then the returned
        // Options snapshot captures the file VSS setting at this moment.
        uiPreconditions.checkBackgroundThread();
        offlineModeProperty.load();
        return new Options(uiVssEnabledSetting.getValue(settings));
    }

    /**
     * Clears the shared selection state first, then the cached per-entry state of whichever tree
     * is current.
     */
    public void resetStateModel() {
        stateModel.reset();
        model.resetState();
    }

    /**
     * An immutable snapshot, so later changes to the setting do not change an Options instance
     * that has already been returned.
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
