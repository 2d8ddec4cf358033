/*
 * Holds the bytes of a selection editor's files and extra entries keyed by ContentSetKey, together
 * with a default-set flag and an optional Windows system model. The constructor first reads every
 * existing file named by the SelectionModelEditorFileSet. It then lays the given
 * ContentSetObjectEntry items over that map, so an entry replaces a file loaded under the same
 * key. The getters only look up the resulting map; a missing key comes back as an empty Optional.
 */
package com.jalvelio.service.selectionmodel;

import com.jalvelio.common.Pair;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.service.selectionmodel.windows.WindowsSystemModel;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Optional;

import static com.jalvelio.service.selectionmodel.ContentSetKey.BACKUP_SET;
import static com.jalvelio.service.selectionmodel.ContentSetKey.FILTERS;
import static com.jalvelio.service.selectionmodel.ContentSetKey.PROFILED;
import static com.jalvelio.service.selectionmodel.ContentSetKey.PROFILED_LOCK_DOWN;

public class SelectionModelEditorContentSet {
    private final boolean defaultSet;
    private final Map<ContentSetKey, Pair<TreePath, byte[]>> content;
    private final Optional<WindowsSystemModel> windowsSystemModel;

    public SelectionModelEditorContentSet(TreePathFactory treePathFactory,
                                          FileService  fileService,
                                          boolean defaultSet,
                                          SelectionModelEditorFileSet selectionModelEditorFileSet,
                                          Optional<WindowsSystemModel> windowsSystemModel,
                                          Iterable<ContentSetObjectEntry> contentSetEntries) throws IOException {
        this.defaultSet = defaultSet;

        // Loading runs before the entry loop so that, for a key present in both, the entry's path
        // and bytes are what remain.
        content = load(treePathFactory, fileService, selectionModelEditorFileSet);

        for (ContentSetObjectEntry entry : contentSetEntries) {
            content.put(entry.getKey(), Pair.of(entry.getPath(), entry.getData()));
        }

        // The Windows model is kept as passed, possibly empty, and plays no part in building the
        // content map.
        this.windowsSystemModel = windowsSystemModel;
    }

    /**
     * Walks the keys in enum order and keeps only those the file set maps to an existing file. A
     * key mapped to an absent file is left out rather than stored as empty. Each file is read
     * whole, and an IOException from any read aborts both load and the constructor.
     */
    private static Map<ContentSetKey, Pair<TreePath, byte[]>> load(TreePathFactory treePathFactory,
                                                                   FileService fileService,
                                                                   SelectionModelEditorFileSet selectionModelEditorFileSet) throws IOException {
        Map<ContentSetKey, File> files = selectionModelEditorFileSet.getFileSet();
        Map<ContentSetKey, Pair<TreePath, byte[]>> content =  Maps.newHashMap();

        for(ContentSetKey key : ContentSetKey.values()) {
            if (files.containsKey(key)) {
                File file = files.get(key);

                if (fileService.exists(file)) {
                    // The tree path is the file's bare name only. For example, a file at
                    // config/FilterModel.json gets the path FilterModel.json, and its directory is
                    // dropped.
                    TreePath path = treePathFactory.create(file.getName());
                    byte[] contents = fileService.readAllBytes(file);
                    content.put(key, Pair.of(path, contents));
                }
            }
        }

        return content;
    }

    /**
     * Indicates whether the provided file set represents the default selection.
     *
     * @return True if this set is the default, otherwise false
     */
    public boolean isDefaultSet() {
        return defaultSet;
    }

    @VisibleForTesting
    public Optional<byte[]> getFileEntryContent(ContentSetKey file) {
        // Only the bytes of the stored pair are returned; the tree path kept beside them has no
        // getter in this class.
        if (content.containsKey(file)) {
            return Optional.of(content.get(file).getRight());
        }

        return Optional.empty();
    }

    /**
     * This objects' backup content set.
     *
     * @return This objects' backup content set.
     */
    public Optional<byte[]> getBackupSetContent() {
        return getFileEntryContent(BACKUP_SET);
    }

    /**
     * This objects' filters content set.
     *
     * @return This objects' filters content set.
     */
    public Optional<byte[]> getFiltersContent() {
        return getFileEntryContent(FILTERS);
    }

    /**
     * Returns the profiled content.
     * @return the profiled content.
     */
    public Optional<byte[]> getProfiledContent() {
        return getFileEntryContent(PROFILED);
    }

    /**
     * Returns the profiled lock-down content.
     * @return the profiled lock-down content.
     */
    public Optional<byte[]> getProfiledLockDownContent() {
        return getFileEntryContent(PROFILED_LOCK_DOWN);
    }

    /**
     * Returns the windows system model.
     * @return the windows system model.
     */
    public Optional<WindowsSystemModel> getWindowsSystemModel() {
        return windowsSystemModel;
    }
}
