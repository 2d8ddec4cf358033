/*
 * Base restore service whose only real behaviour is loading tree and table entries, handed off to
 * a FilesUiFilesLoaderService. Every selection change (include, exclude, remove, clear) is a no-op
 * on single targets. On lists, each entry is reported as succeeded and the failed list is never
 * touched. Showing an entry is always unsupported. Subclasses inherit these defaults and override
 * only what they need.
 */
package com.jalvelio.ui.files;

import com.jalvelio.common.Pair;
import com.jalvelio.selection.ItemNameFilter;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

abstract class AbstractFilesUiRestoreService implements FilesUiRestoreService {

    private final FilesUiFilesLoaderService loaderService;

    AbstractFilesUiRestoreService(FilesUiImages images) {
        // The loader gets a supplier that always yields an empty Optional, so it never receives a
        // value from it.
        this.loaderService = new FilesUiFilesLoaderService(images, Optional::empty);
    }

    @Override
    public List<Pair<FilesUiTreeEntry, List<FilesUiTableEntry>>> load(
        FilesUiContainer container, Stream<? extends FilesUiTreeEntry> entries
    ) {
        // Loading uses the container's requester; the order and content of the returned pairs come
        // from the loader.
        return loaderService.load(container.getRequester(), entries);
    }

    /**
     * Single-target selection hooks below intentionally do nothing here, so a restore view can
     * call them without changing any state.
     */
    @Override
    public void loadSelectionModel() {
    }

    @Override
    public void include(FilesUiComputer computer) {
    }

    @Override
    public void remove(FilesUiComputer computer) {
    }

    @Override
    public void clear(FilesUiComputer computer) {
    }

    @Override
    public void include(FilesUiNetwork network) {
    }

    @Override
    public void remove(FilesUiNetwork network) {
    }

    @Override
    public void clear(FilesUiNetwork network) {
    }

    @Override
    public void include(FilesUiNode node) {
    }

    @Override
    public void include(FilesUiNode node, ItemNameFilter filter) {
    }

    @Override
    public void exclude(FilesUiNode node) {
    }

    @Override
    public void exclude(FilesUiNode node, ItemNameFilter filter) {
    }

    @Override
    public void remove(FilesUiNode node) {
    }

    @Override
    public void remove(FilesUiNode node, ItemNameFilter filter) {
    }

    @Override
    public void clear(FilesUiNode node) {
    }

    @Override
    public void include(FilesUiItem item) {
    }

    @Override
    public void exclude(FilesUiItem item) {
    }

    @Override
    public void remove(FilesUiItem item) {
    }

    /**
     * Bulk operations report all entries as succeeded without acting on them, so callers treat the
     * whole batch as done; e.g. three entries in gives three added to succeeded and failed stays
     * empty.
     */
    @Override
    public void include(List<? extends FilesUiTableEntry> entries, List<FilesUiTableEntry> succeeded, List<FilesUiTableEntry> failed) {
        succeeded.addAll(entries);
    }

    @Override
    public void exclude(List<? extends FilesUiTableEntry> entries, List<FilesUiTableEntry> succeeded, List<FilesUiTableEntry> failed) {
        succeeded.addAll(entries);
    }

    @Override
    public void remove(List<? extends FilesUiTableEntry> entries, List<FilesUiTableEntry> succeeded, List<FilesUiTableEntry> failed) {
        succeeded.addAll(entries);
    }

    @Override
    public void clear(List<? extends FilesUiTableEntry> entries, List<FilesUiTableEntry> succeeded, List<FilesUiTableEntry> failed) {
        succeeded.addAll(entries);
    }

    @Override
    public void include(ItemNameFilter filter, List<? extends FilesUiTableEntry> entries, List<FilesUiTableEntry> succeeded, List<FilesUiTableEntry> failed) {
        succeeded.addAll(entries);
    }

    @Override
    public void exclude(ItemNameFilter filter, List<? extends FilesUiTableEntry> entries, List<FilesUiTableEntry> succeeded, List<FilesUiTableEntry> failed) {
        succeeded.addAll(entries);
    }

    @Override
    public void remove(ItemNameFilter filter, List<? extends FilesUiTableEntry> entries, List<FilesUiTableEntry> succeeded, List<FilesUiTableEntry> failed) {
        succeeded.addAll(entries);
    }

    /**
     * Always false, which lets callers skip show; show itself throws if called anyway.
     */
    @Override
    public boolean isShowSupported(FilesUiTableEntry entry) {
        return false;
    }

    @Override
    public void show(FilesUiTableEntry entry) {
        // Callers must check isShowSupported first, since this always throws.
        throw new UnsupportedOperationException();
    }

}
