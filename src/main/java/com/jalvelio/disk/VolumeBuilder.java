/*
 * Collects volume attributes through chained setters that each return the same builder. build()
 * turns them into a Volume whose getters read the builder's fields at the moment they are called.
 * Nothing is validated, so any attribute never set comes back as null, or false for the security
 * flag. The two mount lookups return one stored value for any path.
 */
package com.jalvelio.disk;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.scan.Device;
import com.jalvelio.scan.MountInput;
import com.jalvelio.scan.MountOutput;
import com.jalvelio.scan.Volume;

import java.util.List;
import java.util.Set;

public class VolumeBuilder {
    private String name;
    private TreePath rootPath;
    private boolean securityInfoAccessible;
    private Iterable<Device> devices;
    private List<Volume.MountPoint> mountPoints;
    private Set<TreePath> mountNodes;
    private MountInput mountInput;
    private MountOutput mountOutput;

    public VolumeBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public VolumeBuilder setRootPath(TreePath rootPath) {
        this.rootPath = rootPath;
        return this;
    }

    public VolumeBuilder setSecurityInfoAccessible(boolean securityInfoAccessible) {
        this.securityInfoAccessible = securityInfoAccessible;
        return this;
    }

    public VolumeBuilder setDevices(Iterable<Device> devices) {
        this.devices = devices;
        return this;
    }

    public VolumeBuilder setMountPoints(List<Volume.MountPoint> mountPoints) {
        this.mountPoints = mountPoints;
        return this;
    }

    public VolumeBuilder setMountNodes(Set<TreePath> mountNodes) {
        this.mountNodes = mountNodes;
        return this;
    }

    public VolumeBuilder setMountInput(MountInput mountInput) {
        this.mountInput = mountInput;
        return this;
    }

    public VolumeBuilder setMountOutput(MountOutput mountOutput) {
        this.mountOutput = mountOutput;
        return this;
    }

    public Volume build() {
        // The anonymous class keeps a reference to this builder instead of copying the fields. A
        // setter called after build() therefore changes what every volume already built from this
        // builder returns, so volumes that must differ each need their own builder.
        return new Volume() {

            @Override
            public String getName() {
                return VolumeBuilder.this.name;
            }

            @Override
            public TreePath getRootPath() {
                return VolumeBuilder.this.rootPath;
            }

            @Override
            public boolean isSecurityInfoAccessible() {
                return VolumeBuilder.this.securityInfoAccessible;
            }

            @Override
            public Iterable<Device> getDevices() {
                return VolumeBuilder.this.devices;
            }

            @Override
            public List<MountPoint> getMountPoints() {
                return VolumeBuilder.this.mountPoints;
            }

            @Override
            public Set<TreePath> getMountNodes() {
                return VolumeBuilder.this.mountNodes;
            }

            @Override
            public MountInput getMountInput(TreePath treePath) {
                // The treePath argument is ignored: the same MountInput comes back for every path,
                // including null.
                return VolumeBuilder.this.mountInput;
            }

            @Override
            public MountOutput getMountOutput(TreePath mountPath) {
                // As above, mountPath is ignored and the one stored MountOutput is returned.
                return VolumeBuilder.this.mountOutput;
            }

        };
    }

}
