/*
 * Gathers the scanned volumes to back up and, in build, turns them into an LVM snapshot set. For
 * each LVM volume reported by lvmFunctions, it looks for the first added volume whose block device
 * number matches and builds a snapshot function with that volume's size percent, the configured
 * mount root and the shared backup date. LVM volumes with no match are dropped; if none match at
 * all, build returns null.
 */
package com.talrotro.volsnaps.lvm.backup;

import com.jalvelio.common.CalculationExecutionException;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.scan.Volume;
import com.talrotro.unix.mount.MountService;
import com.talrotro.volsnap.snapshot.BackupSnapshotSet;
import com.talrotro.volsnap.spi.BackupSnapshotSetBuilder;
import com.talrotro.volsnaps.lvm.LvmUtils;
import com.talrotro.volsnaps.lvm.models.LvmVolume;
import com.talrotro.volsnaps.lvm.services.LvmFunctions;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LvmBackupSnapshotSetBuilder implements BackupSnapshotSetBuilder {

    private static final Logger LOGGER = LoggerFactory.getLogger(LvmBackupSnapshotSetBuilder.class);

    private final LvmProviderIntegratedConfig config;
    private final String backupDate;
    private final LvmFunctions lvmFunctions;
    private final MountService mountService;
    private final StringResource strRes;
    private final FileService fileService;
    private final TreePathFactory treePathFactory;
    /**
     * Filled by addVolume in call order; duplicates are kept, and the order decides which volume
     * wins when several match one LVM volume.
     */
    private final List<Volume> volumes = new ArrayList<>();

    LvmBackupSnapshotSetBuilder(LvmProviderIntegratedConfig config,
                                String backupDate,
                                LvmFunctions lvmFunctions,
                                MountService mountService,
                                StringResource strRes,
                                FileService fileService,
                                TreePathFactory treePathFactory) {
        this.config = config;
        this.backupDate = backupDate;
        this.lvmFunctions = lvmFunctions;
        this.mountService = mountService;
        this.strRes = strRes;
        this.fileService = fileService;
        this.treePathFactory = treePathFactory;
    }

    @Override
    public BackupSnapshotSetBuilder addVolume(Volume volume) {
        volumes.add(volume);
        return this;
    }

    @Override
    public BackupSnapshotSet build() throws CalculationExecutionException {
        LOGGER.info(strRes.getString("lvm.setting.up.snapshots"));

        try {
            // Yields at most one function per LVM volume, though one scanned volume can be matched
            // by several LVM volumes; the resulting list is unmodifiable.
            List<LvmSnapshotFunction> snapshotFunctions = lvmFunctions.getVolumes().stream()
                    .map(this::createSnapshotFunction)
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .toList();

            if (snapshotFunctions.isEmpty()) {
                // Callers get null, not an empty set, when no added volume lies on LVM.
                return null;
            }

            return new LvmBackupSnapshotSet(snapshotFunctions, lvmFunctions, strRes, treePathFactory);
        } catch (Exception e) {
            // Wraps any failure, including an unchecked one raised while matching, such as a block
            // device with no device number.
            throw new CalculationExecutionException(e);
        }
    }

    private Optional<LvmSnapshotFunction> createSnapshotFunction(LvmVolume lvmVolume) {
        return volumes.stream()
                .filter(v -> LvmUtils.lvmMatchesVolume(strRes, lvmVolume, v))
                .map(v -> {
                    // The integrated config falls back to the default size percent when the volume
                    // has no entry of its own.
                    final LvmProviderIntegratedConfig.VolumeConfig volumeConfig = config.getVolumeConfig(v.getName());
                    return new LvmSnapshotFunction(
                            v,
                            lvmVolume,
                            volumeConfig.getSnapshotSizePercent(),
                            config.getSnapshotMountRoot(),
                            lvmFunctions,
                            mountService,
                            backupDate,
                            fileService,
                            strRes
                    );
                }).findFirst();
    }
}
