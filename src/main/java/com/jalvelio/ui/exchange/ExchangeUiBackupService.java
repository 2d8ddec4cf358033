/*
 * Loads the Exchange backup selection from the server and turns it into an ExchangeUiRoot tree.
 * All trees share one ExchangeUiSelectionStateModel. Each load builds a fresh selection editor
 * from the transfer model and installs it in that shared state model. The server entries are then
 * built against it, and the new root is kept in model so resetStateModel can reset it. Per-entry
 * include, exclude, remove and clear are sent to the "exchange/selection" service, and forget is
 * sent to "exchange/model". getBackupModel and getOptions check that they run on a background
 * thread before doing any work.
 */
package com.jalvelio.ui.exchange;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.dto.exchange.ExchangeTransferModel;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.SelectionIO;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.ui.RestService;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.model.FullSystemBackupModel;
import com.jalvelio.ui.model.IncludeAllDefaultStrategy;
import com.jalvelio.ui.rest.UiMutationService;
import com.jalvelio.ui.rest.UiSelectionService;
import com.jalvelio.ui.settings.UiDefaultIncludeExchangeSetting;
import com.jalvelio.ui.settings.UiSettings;
import com.jalvelio.ui.settings.UiVssEnabledSetting;
import com.jalvelio.ui.vss.VssUiOfflineMode;
import com.jalvelio.ui.vss.VssUiOfflineModeProperty;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class ExchangeUiBackupService {

    private final UiPreconditions uiPreconditions;
    private final TreePathFactory treePathFactory;
    private final RestService restService;
    private final ExchangeUiModelIO exchangeUiModelIO;
    private final ExchangeUiImages exchangeUiImages;
    private final FullSystemBackupModel fullSystemBackupModel;
    private final UiSettings settings;
    private final UiVssEnabledSetting uiVssEnabledSetting;
    private final ExchangeUiSelectionStateModel stateModel;
    private final UiMutationService mutationService;
    private final UiSelectionService selectionService;
    private final VssUiOfflineModeProperty.Impl offlineModeProperty;
    private final UiDefaultIncludeExchangeSetting uiDefaultIncludeExchangeSetting;

    /**
     * Replaced by every getExchangeUiRoot call; resetStateModel resets whichever model is current,
     * including this initial empty one.
     */
    private ExchangeUiModel model = ExchangeUiModel.empty();

    @Autowired
    ExchangeUiBackupService(
            UiPreconditions uiPreconditions,
            TreePathFactory treePathFactory,
            RestService restService,
            ExchangeUiModelIO exchangeUiModelIO,
            ExchangeUiImages exchangeUiImages,
            FullSystemBackupModel fullSystemBackupModel,
            UiMutationService.Factory mutationServiceFactory,
            UiSelectionService.Factory selectionServiceFactory,
            UiSettings settings,
            UiVssEnabledSetting uiVssEnabledSetting,
            ExchangeUiOfflineRetentionModeSetting exchangeUiOfflineRetentionModeSetting,
            UiDefaultIncludeExchangeSetting uiDefaultIncludeExchangeSetting) {
        this.uiPreconditions = uiPreconditions;
        this.treePathFactory = treePathFactory;
        this.restService = restService;
        this.exchangeUiModelIO = exchangeUiModelIO;
        this.exchangeUiImages = exchangeUiImages;
        this.fullSystemBackupModel = fullSystemBackupModel;
        this.settings = settings;
        this.uiVssEnabledSetting = uiVssEnabledSetting;
        this.uiDefaultIncludeExchangeSetting = uiDefaultIncludeExchangeSetting;
        // Both the state model and its default strategy are anchored at the empty (root) path.
        // shouldIncludeAll is passed as a supplier, not as a value fixed now, so the strategy can
        // read the feature flag and setting whenever it calls it.
        this.stateModel = new ExchangeUiSelectionStateModel(
                treePathFactory.create(new String[0]),
                new IncludeAllDefaultStrategy(
                        () -> shouldIncludeAll(),
                        treePathFactory.create(new String[0])));
        // Selection rule changes and forget go to two different server-side services, keyed by
        // these names.
        this.mutationService = mutationServiceFactory.create("exchange/model");
        this.selectionService = selectionServiceFactory.create("exchange/selection");
        // The offline retention mode starts as DISABLED. The accessor stores the mode in the UI
        // settings through exchangeUiOfflineRetentionModeSetting; getOptions calls load(), which
        // reads through this accessor.
        this.offlineModeProperty = new VssUiOfflineModeProperty.Impl(
                uiPreconditions,
                VssUiOfflineMode.DISABLED,
                new VssUiOfflineModeProperty.Accessor() {
                    @Override
                    public VssUiOfflineMode read() {
                        return exchangeUiOfflineRetentionModeSetting.getValue(settings);
                    }

                    @Override
                    public void write(VssUiOfflineMode mode) {
                        exchangeUiOfflineRetentionModeSetting.setValue(settings, mode);
                    }
                });
    }

    /**
     * Should everything be included by default?
     * 
     * @return true if the full system backup feature is included or the default include setting is on
     */
    private boolean shouldIncludeAll() {
        // Either source is enough: with the feature not included but the default-include setting
        // on, the result is true.
        return fullSystemBackupModel.isFeatureIncluded() || uiDefaultIncludeExchangeSetting.getValue(settings);
    }

    /**
     * Retrieves an exchange UI model from the server, sets it as the current
     * backup model and resets its state.
     * 
     * @return the retrieved exchange model
     */
    public ExchangeUiRoot getBackupModel() {
        // Checked before the REST request is made.
        uiPreconditions.checkBackgroundThread();
        ExchangeTransferModel transferModel = restService.getForObject("exchange", ExchangeTransferModel.class);
        ExchangeUiRoot exchangeUiRoot = getExchangeUiRoot(transferModel);
        // Runs after getExchangeUiRoot has stored the new root in model, so the reset covers the
        // freshly loaded tree and not the previous one.
        resetStateModel();
        return exchangeUiRoot;
    }

    /**
     * Also called by ExchangeUiBackupSourceFactory with a transfer model it already has. Unlike
     * getBackupModel, it neither checks the thread nor resets state. Each call replaces model and
     * the shared state model's editor.
     */
    ExchangeUiRoot getExchangeUiRoot(ExchangeTransferModel transferModel) {
        Optional<ExchangeUiServer> exchangeUiServer = getExchangeUiServer(transferModel);
        ExchangeUiRoot exchangeUiRoot = new ExchangeUiRoot(stateModel, exchangeUiImages, exchangeUiServer, false);
        this.model = exchangeUiRoot;
        return exchangeUiRoot;
    }

    private Optional<ExchangeUiServer> getExchangeUiServer(ExchangeTransferModel transferModel) {
        // A new editor per load, so rules from an earlier load are not carried into this one.
        BasicLayeredSelectionModelEditor editor = new BasicLayeredSelectionModelEditor();
        TreePath rootPath = treePathFactory.create(new String[0]);

        // Fills the editor from the transfer model's selection model at the root path, passing
        // User and TertiaryFeature as the authorities.
        SelectionIO.load(
                transferModel.getSelectionModel(),
                rootPath,
                editor,
                new Authority[] { Authority.User, Authority.TertiaryFeature });
        // Swaps the editor of the shared state model before any server entries are built on that
        // state model.
        stateModel.setEditor(editor);
        List<ExchangeUiServer> exchangeUiServers = exchangeUiModelIO.loadSortedServers(
                stateModel,
                transferModel.getServers(),
                false,
                offlineModeProperty);
        // Zero or one server is accepted. Two or more throw IllegalStateException, so findAny
        // below returns empty for no server and the single server otherwise.
        Preconditions.checkState(
                exchangeUiServers.size() <= 1,
                "multiple exchange servers unsupported");
        return exchangeUiServers.stream().findAny();
    }

    private String[] getEntryPath(ExchangeUiTreeEntry entry) {
        // The entry's tree path as a string array is the node key sent to the selection and
        // mutation services.
        return entry.getPath().toStringArray();
    }

    /**
     * Includes the specified {@link ExchangeUiTreeEntry}.
     * 
     * @param entry - the tree entry to include
     */
    public void include(ExchangeUiTreeEntry entry) {
        // Sends the change to the server only. The local state model is not touched here, unlike
        // ExchangeUiBaseTreeEntry.include, which updates the state model and resets the subtree.
        selectionService.includeNode(getEntryPath(entry));
    }

    /**
     * Excludes the specified {@link ExchangeUiTreeEntry}.
     * 
     * @param entry - the tree entry to exclude
     */
    public void exclude(ExchangeUiTreeEntry entry) {
        selectionService.excludeNode(getEntryPath(entry));
    }

    /**
     * Removes the specified {@link ExchangeUiTreeEntry}.
     * 
     * @param entry - the tree entry to remove
     */
    public void remove(ExchangeUiTreeEntry entry) {
        selectionService.removeNode(getEntryPath(entry));
    }

    /**
     * Clears the specified {@link ExchangeUiTreeEntry}.
     * 
     * @param entry - the tree entry to clear
     */
    public void clear(ExchangeUiTreeEntry entry) {
        selectionService.clearNode(getEntryPath(entry));
    }

    /**
     * Forgets the specified {@link ExchangeUiTreeEntry}.
     * 
     * @param entry - the tree entry to forget
     */
    public void forget(ExchangeUiTreeEntry entry) {
        // Unlike the four rule operations above, forget goes through the mutation service rather
        // than the selection service.
        mutationService.forgetNode(getEntryPath(entry));
    }

    /**
     * Loads the offline mode property and returns the UI options.
     * 
     * @return the UI options
     */
    public Options getOptions() {
        uiPreconditions.checkBackgroundThread();
        // Reloads the offline mode from the settings via the accessor; the returned Options only
        // carries the VSS-enabled flag.
        offlineModeProperty.load();
        return new Options(uiVssEnabledSetting.getValue(settings));
    }

    /**
     * Resets the state model and the state of the current model.
     */
    public void resetStateModel() {
        // The shared state model is reset before the current tree, so entries recomputing their
        // rules see the reset state.
        stateModel.reset();
        model.resetState();
    }

    /**
     * Immutable snapshot of the VSS-enabled setting, taken when getOptions runs.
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
