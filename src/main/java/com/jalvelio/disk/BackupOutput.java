package com.jalvelio.disk;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.layout.Layout;

import java.io.IOException;
import java.nio.file.Path;
import java.util.UUID;

/**
 * <p>
 * <tt>BackupOutput</tt> provides methods for the full backup run. Handles mount outputs via
 * {@link #openMountOutput(TreePath, UUID)}. The layout is saved via the {@link #open(Layout)} method call.
 * The backup outputs are deleted via the {@link #delete()} call.
 * </p>
 *
 */
public interface BackupOutput {

    /**
     * Returns a <tt>BackupMountOutput</tt> implementation handling the mount with the given id.
     *
     * @param mountPoint - backup mount point.
     * @param mountId    - mount id for the mount and corresponding backup files.
     * @return - a backup mount output for the given mount.
     */
    BackupMountOutput openMountOutput(TreePath mountPoint, UUID mountId);

    /**
     * Saves the layout to the output at the beginning of the backup run.
     *
     * @param layout - layout to save.
     * @throws IOException
     */
    void open(Layout layout) throws IOException;

    /**
     * Writes the final layout at the end of the backup run and retires the provisional one written
     * by open.
     */
    void done(Layout layout) throws IOException;

    /**
     * Deletes the backup outputs.
     *
     * @throws IOException
     */
    void delete() throws IOException;

    /**
     * Returns the directory under which meta files are saved.
     */
    Path getMetaPath();

    /**
     * Writes content to a file under the meta directory at the given relative path, creating
     * parent directories as needed.
     */
    void saveMeta(TreePath relativeMetaPath, byte[] content) throws IOException;

}
