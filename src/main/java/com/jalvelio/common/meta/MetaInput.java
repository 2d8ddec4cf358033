package com.jalvelio.common.meta;

import com.jalvelio.common.treepath.TreePath;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * The metadata files of a backup, by their path relative to the meta mount.
 */
public interface MetaInput {

    /**
     * Meta input of a backup without a meta mount: it lists nothing.
     */
    MetaInput EMPTY = new MetaInput() {
        @Override
        public Set<TreePath> listMeta() {
            // Nothing is listed, so no path can validly be passed to readMeta.
            return Collections.emptySet();
        }

        @Override
        public byte[] readMeta(TreePath path) throws IOException {
            // Unchecked instead of IOException: with nothing listed, any path breaks the rule that
            // readMeta only gets listed paths.
            throw new NoSuchElementException("no meta data in backup: " + path);
        }

        @Override
        public Map<TreePath, byte[]> getMetaDataMap() {
            // Kept consistent with listMeta: no entries.
            return Collections.emptyMap();
        }
    };

    /**
     * @return the paths of all metadata files.
     * @throws IOException if the meta index could not be read.
     */
    Set<TreePath> listMeta() throws IOException;

    /**
     * Reads one metadata file; the path must be one that {@link #listMeta()} returns.
     *
     * @param path relative path of the metadata file
     * @return its content
     * @throws IOException if it could not be read.
     */
    byte[] readMeta(TreePath path) throws IOException;

    /**
     * @return every metadata file with its content.
     * @throws IOException if one could not be read.
     */
    Map<TreePath, byte[]> getMetaDataMap() throws IOException;
}
