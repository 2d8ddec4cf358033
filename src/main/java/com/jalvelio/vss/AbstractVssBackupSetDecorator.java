/*
 * Base for wrappers around a VssBackupSet, where each method declared here passes its call
 * unchanged to the wrapped set. A subclass overrides only the calls it wants to change. The same
 * wrapped object goes to the BackupSnapshotSet decorator base and into a field of its own, which
 * the forwarding methods use.
 */
package com.jalvelio.vss;

import com.jalvelio.vss.snapshot.VssSnapshot;
import com.talrotro.volsnap.snapshot.BackupSnapshotSet;

import java.io.IOException;
import java.util.Optional;
import java.util.UUID;

public abstract class AbstractVssBackupSetDecorator extends BackupSnapshotSet.AbstractDecorator implements VssBackupSet {
    /**
     * Typed as VssBackupSet so the methods below can reach VssBackupSet members. It is the same
     * object given to the base constructor.
     */
    private final VssBackupSet set;

    protected AbstractVssBackupSetDecorator(VssBackupSet set) {
        super(set);
        this.set = set;
    }

    @Override
    public boolean isEnabled() {
        return set.isEnabled();
    }

    @Override
    public boolean isPersistent() {
        return set.isPersistent();
    }

    @Override
    public UUID getId() {
        return set.getId();
    }

    @Override
    public Iterable<VssWriterComponentId> getExplicitlyIncludedComponents() {
        return set.getExplicitlyIncludedComponents();
    }

    @Override
    public String getVolumeNameForPath(String path) throws IOException {
        return set.getVolumeNameForPath(path);
    }

    @Override
    public boolean isVolumeSupported(String volumeName) {
        return set.isVolumeSupported(volumeName);
    }

    @Override
    public VssSnapshot addVolume(String volumeName, VssProvider provider) {
        return set.addVolume(volumeName, provider);
    }

    @Override
    public Optional<VssSnapshot> getForVolume(String volumeName) {
        return set.getForVolume(volumeName);
    }

    @Override
    public void setBackupSucceeded(VssWriterComponentId componentId, boolean succeeded) {
        set.setBackupSucceeded(componentId, succeeded);
    }

    @Override
    public Optional<String> saveAsXML() {
        return set.saveAsXML();
    }

    /**
     * Closing the wrapper closes the wrapped set. A caller that closes both the wrapper and the
     * set closes the underlying set twice.
     */
    @Override
    public void close() {
        set.close();
    }
}
