/*
 * Keeps two backup sets, local and network, each caching an editor built from its stored model and
 * writing the model back after every edit. Filter change and removal notices are pushed into the
 * User layer of each supported set. Model-changed events received on the event bus drop the
 * matching set's cache, so its next read reloads from disk. The local set is always supported; the
 * network set only on Windows.
 */
package com.jalvelio.service.backupset;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.feature.SelectableFeatureService;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.ItemNameFilter;
import com.jalvelio.selection.SelectionIO;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.selection.basic.BasicStandardSelectionEditor;
import com.jalvelio.service.filters.FilterChangeListener;
import com.jalvelio.service.filters.model.FilterService;
import com.jalvelio.service.filters.model.RegisteredFilter;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.sun.jna.Platform;
import com.talrotro.model.ModelIO;
import com.talrotro.model.ModelMonitor;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The local and the network backup set: each a layered selection stored as a model (the schema
 * form SelectionIO writes) in the config folder. The user's edits go to the User layer; the stored
 * model is read once and kept until it is written again or changes on disk. A node rule given a
 * filter id keeps a copy of that filter (with its rule id), which follows the filter's later edits
 * and goes with its removal.
 */
@Service
public class BackupSetServiceImpl implements BackupSetService, FilterChangeListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(BackupSetServiceImpl.class);

    /**
     * These names are both the stored file names and the keys compared in handleModelChanged to
     * pick which set to reset.
     */
    public static final String LOCAL_MODEL_NAME = "LocalSelectionModel.json";
    public static final String NETWORK_MODEL_NAME = "NetworkSelectionModel.json";

    private final BackupSet local;
    private final BackupSet network;
    private final FilterService filterService;
    private final StringResource strRes;

    /**
     * Posted when a backup set's stored model changed outside this service.
     */
    public static class BackupSetChangedEvent implements ModelMonitor.ModelChangedEvent {
        private final String modelName;

        /**
         * Passed as BackupSetChangedEvent::new to the model monitor, which builds the event from
         * the model name.
         */
        BackupSetChangedEvent(String modelName) {
            this.modelName = modelName;
        }

        @Override
        public String getModelName() {
            return modelName;
        }
    }

    @Autowired
    public BackupSetServiceImpl(ModelIO modelIO, ModelMonitor modelMonitor, TreePathFactory treePathFactory,
            EventBus eventBus, FilterService filterService, StringResource strRes) {
        this.filterService = filterService;
        this.strRes = strRes;
        this.local = new BackupSet(modelIO, treePathFactory, LOCAL_MODEL_NAME, true);
        // On other platforms the network set is unsupported and is skipped by the filter
        // notifications.
        this.network = new BackupSet(modelIO, treePathFactory, NETWORK_MODEL_NAME, Platform.isWindows());
        // Registers handleModelChanged as a subscriber for BackupSetChangedEvent on this bus.
        eventBus.register(this);
        modelMonitor.registerModelMonitor(LOCAL_MODEL_NAME, BackupSetChangedEvent::new);
        modelMonitor.registerModelMonitor(NETWORK_MODEL_NAME, BackupSetChangedEvent::new);
    }

    /**
     * @param requireSelection true reads the stored model anew instead of the one kept
     */
    @Override
    public BasicSelectionModel getLocalSelectionModel(boolean requireSelection) {
        return local.getSelectionModel(requireSelection);
    }

    @Override
    public SelectableFeatureService getLocalSelectableFeatureService() {
        return local;
    }

    /**
     * @param requireSelection true reads the stored model anew instead of the one kept
     */
    @Override
    public BasicSelectionModel getNetworkSelectionModel(boolean requireSelection) {
        return network.getSelectionModel(requireSelection);
    }

    @Override
    public SelectableFeatureService getNetworkSelectableFeatureService() {
        return network;
    }

    @Override
    public void notifyFilterChanged(long id) throws IOException {
        // An unknown id changes nothing; a found filter's current item filter replaces the copies
        // kept under that id.
        Optional<RegisteredFilter> filter = filterService.getFilter(id);
        if (filter.isPresent()) {
            // Each set is edited and written on its own: if the local write throws, the network
            // set is not updated and the exception propagates.
            for (BackupSet set : supportedSets()) {
                set.edit(layer -> layer.replaceFilter(id, filter.get().getItemFilter()));
            }
        }
    }

    @Override
    public void notifyFilterRemoved(long id) throws IOException {
        // No lookup here, since the filter may already be gone; every supported set drops the
        // copies kept under this id.
        for (BackupSet set : supportedSets()) {
            set.edit(layer -> layer.removeFilter(id));
        }
    }

    private List<BackupSet> supportedSets() {
        // On Windows this is [local, network]; elsewhere only [local].
        return Stream.of(local, network).filter(BackupSet::isSupported).toList();
    }

    /**
     * The registered name filter of the id, to limit a node rule to; an unknown id is refused.
     */
    private Optional<ItemNameFilter> filter(OptionalLong filterId) {
        // An empty id means an unfiltered node rule. A present id that is unknown, or whose filter
        // is not an ItemNameFilter, throws IllegalArgumentException with the localized message.
        if (filterId.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(filterService.getFilter(filterId.getAsLong())
                .map(RegisteredFilter::getItemFilter)
                .filter(ItemNameFilter.class::isInstance)
                .map(ItemNameFilter.class::cast)
                .orElseThrow(() -> new IllegalArgumentException(
                        strRes.format("backup.set.filter.0.unknown", filterId.getAsLong()))));
    }

    @Subscribe
    public void handleModelChanged(BackupSetChangedEvent event) {
        // Events for any other model name are ignored.
        if (LOCAL_MODEL_NAME.equals(event.getModelName())) {
            local.reset();
        } else if (NETWORK_MODEL_NAME.equals(event.getModelName())) {
            network.reset();
        }
    }

    /**
     * One backup set: its stored selection and the edits of its User layer.
     */
    private class BackupSet implements SelectableFeatureService {

        private final ModelIO modelIO;
        private final TreePathFactory treePathFactory;
        private final String modelName;
        private final boolean supported;
        /**
         * Null means not loaded; getSelectionModel with reload and reset set it to null, and
         * getEditor fills it lazily.
         */
        private BasicLayeredSelectionModelEditor editor;

        BackupSet(ModelIO modelIO, TreePathFactory treePathFactory, String modelName, boolean supported) {
            this.modelIO = modelIO;
            this.treePathFactory = treePathFactory;
            this.modelName = modelName;
            this.supported = supported;
        }

        /**
         * Synchronized on the set, so a reload and build cannot interleave with an edit or a
         * reset.
         */
        synchronized BasicSelectionModel getSelectionModel(boolean reload) {
            if (reload) {
                editor = null;
            }
            return getEditor().build();
        }

        synchronized void reset() {
            LOGGER.debug("backup set {} changed on disk, reloading", modelName);
            editor = null;
        }

        /**
         * Only called from synchronized methods of this set, which guard the lazy load.
         */
        private BasicLayeredSelectionModelEditor getEditor() {
            if (editor == null) {
                BasicLayeredSelectionModelEditor loaded = new BasicLayeredSelectionModelEditor();
                Optional<com.jalvelio.selection.schema.SelectionModel> stored =
                        modelIO.readModel(com.jalvelio.selection.schema.SelectionModel.class, modelName);
                // A missing stored model leaves the new editor empty, so an absent file reads as
                // an empty selection.
                stored.ifPresent(model -> SelectionIO.load(model, treePathFactory.create(), loaded));
                editor = loaded;
            }
            return editor;
        }

        /**
         * Applies the edit to a copy of the User layer and stores the result; the kept model only
         * changes when the write succeeded.
         */
        private synchronized void edit(Consumer<BasicStandardSelectionEditor> edit) throws IOException {
            // Working on a copy means a failing write leaves the cached editor as it was, so cache
            // and file stay in step.
            BasicLayeredSelectionModelEditor edited = getEditor().copy();
            edit.accept(edited.getLayerEditor(Authority.User));
            // If writeModel throws, the assignment below is skipped and the edit is lost.
            modelIO.writeModel(SelectionIO.save(edited.build()), modelName);
            editor = edited;
        }

        @Override
        public boolean isSupported() {
            return supported;
        }

        @Override
        public boolean isEnabled() {
            // Enabled and supported are the same flag here.
            return supported;
        }

        @Override
        public void includeNode(TreePath path, OptionalLong filterId) throws IOException {
            // The filter is resolved before edit is entered, so an unknown id throws before
            // anything is copied or written.
            Optional<ItemNameFilter> filter = filter(filterId);
            edit(layer -> filter.ifPresentOrElse(f -> layer.includeNode(path, f), () -> layer.includeNode(path)));
        }

        @Override
        public void excludeNode(TreePath path, OptionalLong filterId) throws IOException {
            Optional<ItemNameFilter> filter = filter(filterId);
            edit(layer -> filter.ifPresentOrElse(f -> layer.excludeNode(path, f), () -> layer.excludeNode(path)));
        }

        @Override
        public void removeNode(TreePath path, OptionalLong filterId) throws IOException {
            Optional<ItemNameFilter> filter = filter(filterId);
            edit(layer -> filter.ifPresentOrElse(f -> layer.removeNode(path, f), () -> layer.removeNode(path)));
        }

        @Override
        public void clearNode(TreePath path) throws IOException {
            edit(layer -> layer.clearNode(path));
        }

        @Override
        public void clear() throws IOException {
            // Clears the User layer's local and global rules in one write; other layers are left
            // as loaded.
            edit(layer -> {
                layer.clearLocal();
                layer.clearGlobal();
            });
        }

        @Override
        public void includeItem(TreePath path) throws IOException {
            // Item rules take no filter id and go straight into the User layer.
            edit(layer -> layer.includeItem(path));
        }

        @Override
        public void excludeItem(TreePath path) throws IOException {
            edit(layer -> layer.excludeItem(path));
        }

        @Override
        public void removeItem(TreePath path) throws IOException {
            edit(layer -> layer.removeItem(path));
        }
    }
}
