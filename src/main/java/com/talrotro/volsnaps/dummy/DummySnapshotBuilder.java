/*
 * Collects the names of the volumes to snapshot, then creates one dummy snapshot set for them.
 * That set shares the provider's registry, the provider config and the backup date handed to this
 * builder.
 */
package com.talrotro.volsnaps.dummy;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.scan.Volume;
import com.talrotro.volsnap.snapshot.BackupSnapshotSet;
import com.talrotro.volsnap.spi.BackupSnapshotSetBuilder;
import com.talrotro.volsnaps.dummy.config.DummyProviderIntegratedConfig;

import java.util.HashSet;
import java.util.Set;

public class DummySnapshotBuilder implements BackupSnapshotSetBuilder {
    private final TreePathFactory treePathFactory;
    private final DummySnapshotRegistry registry;
    private final DummyProviderIntegratedConfig config;
    private final String backupDate;
    /**
     * A set, so adding the same volume name twice gives one entry and later one registry label.
     * build hands this same set object to the snapshot set.
     */
    private final Set<String> volumes = new HashSet<>();

    DummySnapshotBuilder(TreePathFactory treePathFactory, DummySnapshotRegistry registry,
                         DummyProviderIntegratedConfig config, String backupDate) {
        this.treePathFactory = treePathFactory;
        this.registry = registry;
        this.config = config;
        this.backupDate = backupDate;
    }

    @Override
    public BackupSnapshotSetBuilder addVolume(Volume volume) {
        volumes.add(volume.getName());
        return this;
    }

    @Override
    public BackupSnapshotSet build() {
        // The redirect root is read from the config and parsed on each build call, so each
        // snapshot set gets its own parsed root.
        TreePath redirectPath = treePathFactory.parse(config.getRedirectRootPath());
        return new DummyBackupSnapshotSet(redirectPath, registry, config, volumes, backupDate);
    }
}
