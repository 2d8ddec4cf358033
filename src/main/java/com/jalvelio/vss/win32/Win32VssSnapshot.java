package com.jalvelio.vss.win32;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.vss.snapshot.VssSnapshot;

import java.util.UUID;
import java.util.function.Function;

/**
 * One volume's shadow copy in a {@link Win32VssBackupSet}: paths on the original volume are read
 * from the snapshot's device object ({@code \\?\GLOBALROOT\Device\HarddiskVolumeShadowCopyN}).
 */
class Win32VssSnapshot implements VssSnapshot {

    private static final TreePathFactory PATH_FACTORY = new TreePathFactory(false);

    private final UUID id;
    private final String volumeName;
    private final Runnable release;
    /**
     * Null until setDeviceObject is called. Redirection functions read it each time they run, not
     * when they are made.
     */
    private String deviceObject;

    /**
     * @param release run by close(); deletes the shadow copy unless the set is persistent
     */
    Win32VssSnapshot(UUID id, String volumeName, Runnable release) {
        this.id = id;
        this.volumeName = volumeName;
        this.release = release;
    }

    /**
     * Set once the snapshot set has been created and the snapshot's properties are known.
     */
    void setDeviceObject(String deviceObject) {
        this.deviceObject = deviceObject;
    }

    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public String getVolumeName() {
        return volumeName;
    }

    /**
     * Maps a path below sourceRelativePath (the path the volume is mounted at) to the same path
     * below the snapshot's device object; the function is made before the set is created and used
     * after.
     */
    @Override
    public Function<TreePath, TreePath> getRedirectionFunction(TreePath sourceRelativePath) {
        // The mount path's elements are dropped from each redirected path. For example, with a
        // 2-element mount path, a 4-element path keeps its last 2 elements below the device
        // object.
        int skip = sourceRelativePath.getElementCount();
        return path -> {
            // This check runs each time the function is applied, so a function made before the set
            // exists works once setDeviceObject has run.
            if (deviceObject == null) {
                throw new IllegalStateException("snapshot " + id + " of " + volumeName + " has not been created");
            }
            // The device object string is parsed again on every call.
            return PATH_FACTORY.parse(deviceObject).append(path.skip(skip));
        };
    }

    @Override
    public void close() {
        release.run();
    }

    @Override
    public String toString() {
        return "Win32VssSnapshot{id=" + id + ", volumeName=" + volumeName + ", deviceObject=" + deviceObject + '}';
    }
}
