/*
 * Manages one LVM snapshot of a single origin volume taken for a backup. The constructor builds
 * the snapshot name from the origin name and the backup date, and places the mount point under the
 * given root. create makes the snapshot, mount attaches it read-only at that point, and remove
 * unmounts and deletes it. mount and remove look the snapshot up in a volume list the caller
 * passes in, so that list must be read after create. Mount options depend on the origin's
 * filesystem type, read from /proc/self/mountinfo, and an environment variable can replace them.
 */
package com.talrotro.volsnaps.lvm.backup;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.format.BytesToSize;
import com.jalvelio.scan.Volume;
import com.google.common.base.Preconditions;
import com.talrotro.shared.linux.mount.MountInfo;
import com.talrotro.unix.mount.MountException;
import com.talrotro.unix.mount.MountService;
import com.talrotro.volsnaps.lvm.LvmUtils;
import com.talrotro.volsnaps.lvm.models.LogicalVolumeAttributes;
import com.talrotro.volsnaps.lvm.models.LvmVolume;
import com.talrotro.volsnaps.lvm.services.LvmFunctions;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LvmSnapshotFunction {

    private static final Logger LOGGER = LoggerFactory.getLogger(LvmSnapshotFunction.class);

    private static final String FS_TYPE_MOUNT_OPTS_OVERRIDE = "com.talrotro.fsTypeMountOptions.";

    private final Volume volume;

    private final LvmVolume lvmVolume;

    private final LvmFunctions lvmFunctions;

    private final MountService mountService;

    private final FileService fileService;

    private final StringResource strRes;

    private Path snapshotMountpoint;

    /**
     * Share of the origin volume's size to reserve for the snapshot, as a whole percent.
     */
    private int snapshotSizePercent;

    private String snapshotName;

    LvmSnapshotFunction(Volume volume, LvmVolume lvmVolume, int snapshotSizePercent,
            Path snapshotMountRoot, LvmFunctions lvmFunctions, MountService mountService,
            String backupDate, FileService fileService, StringResource strRes) {

        this.volume = volume;
        this.lvmVolume = lvmVolume;
        this.lvmFunctions = lvmFunctions;
        this.mountService = mountService;
        this.fileService = fileService;
        this.strRes = strRes;

        snapshotName = LvmUtils.generateSnapshotName(lvmVolume.getName(), backupDate);
        snapshotMountpoint = snapshotMountRoot.resolve(snapshotName);
        this.snapshotSizePercent = snapshotSizePercent;
    }

    Volume getVolume() {
        return volume;
    }

    String getSnapshotName() {
        return snapshotName;
    }

    Path getMountTarget() {
        return snapshotMountpoint;
    }

    public void create() throws LvmFunctions.LvmException {
        // Dividing by 100.0 keeps the fraction in floating point; integer division would give zero
        // for any percent below 100. A 10737418240-byte origin at 20 percent gives 2147483648
        // bytes before LvmUtils.fixSize is applied.
        long size = (long) (lvmVolume.getSize() * (snapshotSizePercent / 100.0));
        long snapshotSize = LvmUtils.fixSize(size);
        LOGGER.info(strRes.format("lvm.snapshot.create.0.1", volume.getName(),
                                  BytesToSize.format(snapshotSize)));
        lvmFunctions.createSnapshot(snapshotSize, snapshotName, lvmVolume.getPath());
    }

    public void mount(Collection<LvmVolume> lvmVolumes)
        throws MountException, IOException {

        Optional<String> snapshotPath = getSnapshotVolume(lvmVolumes).map(LvmVolume::getPath);
        // Throws IllegalStateException if the list has no volume with this snapshot name in the
        // origin's volume group.
        Preconditions.checkState(snapshotPath.isPresent(), "Snapshot Path should be present");

        List<String> args = new ArrayList<>();
        // The snapshot is always mounted read-only, and -o is added only when there are filesystem
        // options.
        args.add("--read-only");
        List<String> options = getFileSystemTypeOptions();
        if (!options.isEmpty()) {
            args.add("-o");
            args.add(String.join(",", options));
        }

        // The mount point directory has to exist before mount can use it.
        fileService.createDirectories(snapshotMountpoint);
        mountService.mount(snapshotPath.get(), snapshotMountpoint.toString(),
                           args.toArray(new String[0]));
    }

    private List<String> getFileSystemTypeOptions()
        throws IOException {

        Optional<String> fsType = getMountedFsType();
        if (!fsType.isPresent()) {
            return Collections.emptyList();
        }

        List<String> opts = new ArrayList<>();
        String type = fsType.get().toLowerCase();

        // An environment variable named by the prefix plus the lower-cased type, such as
        // com.talrotro.fsTypeMountOptions.xfs, replaces the built-in options entirely. Its value
        // is split on commas and each part is trimmed.
        String overrideKey = System.getenv(FS_TYPE_MOUNT_OPTS_OVERRIDE + type);
        if (overrideKey != null) {
            opts.addAll(Arrays.stream(overrideKey.split(","))
                             .map(String::trim)
                             .collect(Collectors.toList()));
            return opts;
        }

        switch (type) {
            // The snapshot has the same XFS UUID as its still-mounted origin, and XFS refuses to
            // mount a duplicate UUID unless nouuid is given.
            case "xfs":
                opts.add("nouuid");
                break;
            default:
        }

        return opts;
    }

    private Optional<String> getMountedFsType()
        throws IOException {

        try (InputStream in = new FileInputStream("/proc/self/mountinfo")) {
            List<MountInfo.Entry> mounts = MountInfo.parse(in);
            for (MountInfo.Entry mnt : mounts) {
                // The origin is matched by device number rather than by path, and the first
                // mountinfo entry for that device supplies the type. An origin that is not mounted
                // yields empty, which means no options.
                if (!mnt.getDevice().equals(lvmVolume.getDeviceNumber())) {
                    continue;
                }

                return Optional.of(mnt.getFsType());
            }
        }

        return Optional.empty();
    }

    void remove(Collection<LvmVolume> lvmVolumes)
        throws LvmFunctions.LvmException, MountException, IOException {

        Optional<LvmVolume> snapshotVolume = getSnapshotVolume(lvmVolumes);
        // When the list holds no matching snapshot, nothing is unmounted, deleted or removed.
        if (snapshotVolume.isPresent()) {
            // A snapshot in the invalid state is logged instead of unmounted. In either branch the
            // mount directory is deleted before the volume itself is removed.
            if (snapshotVolume.get().getAttr().getState() != LogicalVolumeAttributes.State.INVALID_SNAPSHOT) {
                mountService.unmount(snapshotMountpoint.toString());
            } else {
                // Data use of 100 percent or more reports the snapshot as full; a lower or missing
                // figure reports an unknown cause.
                String error = snapshotVolume.get().getDataPercent().filter(data -> data >= 100.0f)
                        .map(e -> strRes.getString("lvm.snapshot.full"))
                        .orElseGet(() -> strRes.getString("lvm.snapshot.unknown"));
                LOGGER.error(strRes.format("lvm.snapshot.0.1.invalid.2", lvmVolume.getPath(),
                                           volume.getName(), error));
            }
            fileService.deleteIfExists(snapshotMountpoint);
            lvmFunctions.removeSnapshot(snapshotVolume.get().getPath());
        }
    }

    private Optional<LvmVolume> getSnapshotVolume(Collection<LvmVolume> lvmVolumes) {
        // A name alone may repeat across volume groups, so the group must also equal the origin's;
        // the first match is used.
        return lvmVolumes.stream()
                .filter(v -> v.getName().equals(snapshotName))
                .filter(v -> v.getVolumeGroup().equals(lvmVolume.getVolumeGroup()))
                .findFirst();
    }
}
