/*
 * A backup snapshot set with shadow copy detail added: an id, the explicitly included components,
 * per-volume snapshots made through a provider, per-component success flags and an optional XML
 * form. close is redeclared without a checked exception, so try-with-resources on a set needs no
 * catch for Exception.
 */
package com.jalvelio.vss;

import com.jalvelio.vss.snapshot.VssSnapshot;
import com.talrotro.volsnap.snapshot.BackupSnapshotSet;

import java.io.IOException;
import java.util.Optional;
import java.util.UUID;

public interface VssBackupSet extends BackupSnapshotSet, AutoCloseable {
    boolean isEnabled();
    boolean isPersistent();
    UUID getId();
    Iterable<VssWriterComponentId> getExplicitlyIncludedComponents();
    String getVolumeNameForPath(String path) throws IOException;
    boolean isVolumeSupported(String volumeName);
    VssSnapshot addVolume(String volumeName, VssProvider provider);
    Optional<VssSnapshot> getForVolume(String volumeName);
    void setBackupSucceeded(VssWriterComponentId componentId, boolean succeeded);
    Optional<String> saveAsXML();

    @Override
    void close();
}
