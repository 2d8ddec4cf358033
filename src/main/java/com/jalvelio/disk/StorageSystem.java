package com.jalvelio.disk;

import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.scan.DecomposedTreePath;
import com.jalvelio.scan.MountOutput;
import com.jalvelio.scan.Volume;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

/**
 * The notion of a storage system is essential in order to interact with remote storage. The current scope of the class
 * is limited to remote resources that are physical such as USB drives, the local file system...
 */
public interface StorageSystem
{
    /**
     * @return the native TreePathFactory of the filesystem
     */
    TreePathFactory getTreePathFactory();

    /**
     * If the underlying storage system supports network mapping (like Windows NetShare), this method
     * will map a known network resource to a local storage system representation
     * @param connectToString the address of the remote server in the network
     * @return the volume associated with the requested resource
     */
    NetworkVolume addNetworkVolume(String connectToString);

    /**
     * @return a list of volumes for the physical system
     */
    List<Volume> listVolumes();

    /**
     * Creates a tree entry system for a given volume.
     * @param volume the backup/restore volume
     * @param systemNameContainer is the native path whose tree entry system is requested.
     *                     Example: C:/backupsets/backupset1/image/
     * @return the tree entry system
     */
    TreeEntrySystem getVolumeEntrySystem(
            Volume volume,
            TreePath systemNameContainer);

    /**
     * Creates a tree entry system for a given volume.
     * @param volume the backup/restore volume
     * @param systemNameContainer is the native path whose tree entry system is requested.
     *                     Example: C:/backupsets/backupset1/image/
     * @return the tree entry system
     * @param currentWorkingDefinition a definition of the current working directory in case of relative path handling
     */
    TreeEntrySystem getVolumeEntrySystem(
            Volume volume,
            TreePath systemNameContainer,
            Function<TreePath, TreePath> currentWorkingDefinition
    );

    /**
     * Based on the given treePath, this method will return a native path (though mapped onto the physical filesystem)
     * @param treePath
     * @param volumes
     * @return
     */
    Optional<DecomposedTreePath> decomposePath(TreePath treePath, Iterable<Volume> volumes);

    /**
     * Create the system mount output for the specified path
     * @param sourcePath
     * @return
     */
    MountOutput createMountOutput(TreePath sourcePath);

    /**
     * For a drive letter (on Windows) ... or a portion of a path on Unix
     * @param drivePath
     * @return
     */
    DriveType getDriveType(TreePath drivePath);

    /**
     * Flush the volume that contains the given path.
     * @param volumePath
     * @throws IOException
     */
    void flushVolume(Path volumePath) throws IOException;

    /**
     * Callers should check this before asking for open file handles.
     */
    boolean isOpenFileHandleSearchSupported();

    /**
     * The issue handler receives problems met while collecting handles.
     */
    OpenFileHandles getOpenFileHandles(GrantedAccess grantedAccess, IssueHandler issueHandler);

    ExclusiveWriteAccessCheck getExclusiveWriteAccessCheck();
}
