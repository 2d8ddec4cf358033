/*
 * Turns a block device model into a list of Filesystem records for the mounted, relevant
 * filesystems on it. Each device is first screened into a FilesystemBlockDevice, which needs a
 * non-empty device name, filesystem type and mountpoint and drops squashfs, lvm2_member and swap.
 * Survivors are logged and then converted, and conversion runs an external tool chosen by
 * filesystem type to capture type-specific detail. A failing tool is logged and leaves the detail
 * null rather than stopping the listing, and output order follows the device order of the model.
 */
package com.jalvelio.service.fsr.linux;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.system.Exec;
import com.jalvelio.service.fsr.linux.meta.BlockDeviceModel;
import com.jalvelio.service.fsr.linux.meta.Filesystem;
import com.jalvelio.service.fsr.linux.meta.FilesystemDetail;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilesystemListerImpl implements FilesystemLister {

    private static final Logger LOGGER = LoggerFactory.getLogger(FilesystemListerImpl.class);

    private final StringResource stringResource;

    public FilesystemListerImpl(StringResource stringResource) {

        this.stringResource = stringResource;
    }

    /**
     * Devices for which create returns empty are dropped before the logging step, so only
     * filesystems that end up in the list are logged and probed.
     */
    @Override
    public List<Filesystem> getFilesystems(BlockDeviceModel model) {
        Stream<BlockDeviceModel.BlockDevice> deviceStream = model.getDevices().stream();

        return deviceStream.map(device -> FilesystemBlockDevice.create(stringResource, device))
                .filter(Optional::isPresent).map(Optional::get)
                .map(this::logDump)
                .map(FilesystemBlockDevice::toFilesystem)
                .collect(Collectors.toList());
    }

    /**
     * Logs at info level and returns its argument unchanged so it can sit as a map step in the
     * stream.
     */
    private FilesystemBlockDevice logDump(FilesystemBlockDevice fileSystemBlockDevice) {
        LOGGER.info(stringResource.format("fsb.linux.dumping.filesystem.info.for.device.0.type.1.mount.at.2",
                fileSystemBlockDevice.device, fileSystemBlockDevice.filesystemType, fileSystemBlockDevice.mountpoint));

        return fileSystemBlockDevice;
    }

    /**
     * Immutable snapshot of one device's identity fields plus the string resource used for its log
     * messages; instances are built only through create.
     */
    static class FilesystemBlockDevice {
        private final StringResource stringResource;
        private final String device;
        private final String filesystemType;
        private final String mountpoint;
        private final String label;
        private final String uuid;
        private final String partLabel;
        private final String partUuid;

        private FilesystemBlockDevice(StringResource stringResource, String device, String filesystemType,
                                      String mountpoint, String label, String uuid,
                                      String partLabel, String partUuid) {

            this.stringResource = stringResource;
            this.device = device;
            this.filesystemType = filesystemType;
            this.mountpoint = mountpoint;
            this.label = label;
            this.uuid = uuid;
            this.partLabel = partLabel;
            this.partUuid = partUuid;
        }

        /**
         * Collapses both an absent value and an empty string to null, e.g. Optional.of("") and
         * Optional.empty() both give null, while Optional.of("ext4") gives "ext4".
         */
        private static String notPresentOrEmptyToNull(Optional<String> s) {
            return s.filter(Predicate.not(String::isEmpty)).orElse(null);
        }

        /**
         * Returns empty unless device name, type and mountpoint are all non-empty and the type is
         * relevant, so a device reported without a mountpoint is skipped.
         */
        static Optional<FilesystemBlockDevice> create(StringResource stringResource, BlockDeviceModel.BlockDevice blockDevice) {
            String deviceName = notPresentOrEmptyToNull(blockDevice.getDevice());
            String filesystemType = notPresentOrEmptyToNull(blockDevice.getFilesystemType());
            String mountpoint = notPresentOrEmptyToNull(blockDevice.getMountpoint());

            if (deviceName == null || filesystemType == null || mountpoint == null
                    || !filesystemIsRelevant(filesystemType)) {
                return Optional.empty();
            }

            // Unlike the three required fields, the label, UUID and partition fields only map
            // absent to null, so an empty string is kept as it is.
            return Optional.of(new FilesystemBlockDevice(stringResource, deviceName, filesystemType, mountpoint,
                    blockDevice.getFilesystemLabel().orElse(null), blockDevice.getFilesystemUuid().orElse(null),
                    blockDevice.getPartitionLabel().orElse(null), blockDevice.getPartitionUuid().orElse(null)));
        }

        /**
         * Any type not named here, including ones createFilesystemDetail does not know, counts as
         * relevant and later reaches that method's warning branch.
         */
        private static boolean filesystemIsRelevant(String filesystemType) {
            return switch (filesystemType) {
                case "squashfs",
                     "lvm2_member", // We are treating it as though it's not there.
                     "swap" -> false;
                default -> true;
            };
        }

        /**
         * Picks the probe by type: ext2, ext3 and ext4 share the dumpe2fs reader, the FAT variants
         * share fatlabel, and btrfs returns empty without the warning that unknown types get.
         */
        public Optional<FilesystemDetail> createFilesystemDetail() {
            return switch (filesystemType) {
                case "ext2", "ext3", "ext4" -> getExt4FilesystemDetail();
                case "xfs" -> getXfsFilesystemDetail();
                case "btrfs" -> Optional.empty();
                case "vfat", "fat", "msdos" -> getVfatFilesystemDetail();
                default -> {
                    LOGGER.warn(stringResource.format("fsb.linux.ignoring.filesystems.mounted.at.0.with.unsupported.type.1",
                            mountpoint, filesystemType));
                    yield Optional.empty();
                }
            };
        }

        /**
         * Shared fallback for the probes: logs the exception with type and device, and returns
         * empty so one failing tool does not abort the whole listing.
         */
        Optional<FilesystemDetail> unableToRetreiveFilesystemDetail(Exception ex) {
            LOGGER.warn(stringResource.format("fsb.linux.unable.to.retrieve.type.0.filesystem.detail.from.1",
                    filesystemType, device), ex);
            return Optional.empty();
        }

        private Optional<FilesystemDetail> getExt4FilesystemDetail() {
            // Any exception thrown while locating or running dumpe2fs lands in the catch block;
            // the output is wrapped as Ext4 detail for all of ext2, ext3 and ext4.
            try {
                // Command: dumpe2fs -h <device>
                // -h Only display the "superblock" information, and not any of the block group descriptor detail information.
                Path dumpe2fs = Exec.findExecutable("dumpe2fs");
                return Optional.of(new FilesystemDetail.Ext4(Exec.execute(dumpe2fs, "-h", device)));

            } catch (Exception ex) {
                return unableToRetreiveFilesystemDetail(ex);
            }
        }

        private Optional<FilesystemDetail> getXfsFilesystemDetail() {
            try {
                // Command: xfs_info <mountpoint>
                Path xfs_info = Exec.findExecutable("xfs_info");
                // Of the three probes, only xfs_info is given the mountpoint; the ext and FAT
                // probes are given the device path.
                return Optional.of(new FilesystemDetail.Xfs(Exec.execute(xfs_info, mountpoint)));

            } catch (Exception ex) {
                return unableToRetreiveFilesystemDetail(ex);
            }
        }

        private Optional<FilesystemDetail> getVfatFilesystemDetail() {
            try {
                // Command: fatlabel <device>
                Path fatlabel = Exec.findExecutable("fatlabel");
                return Optional.of(new FilesystemDetail.Vfat(Exec.execute(fatlabel, device)));

            } catch (Exception ex) {
                return unableToRetreiveFilesystemDetail(ex);
            }
        }

        /**
         * Runs the type's probe at conversion time, so each listed filesystem triggers at most one
         * probe; absent detail is stored as null.
         */
        private Filesystem toFilesystem() {
            Optional<FilesystemDetail> detail = createFilesystemDetail();

            return new Filesystem(device, mountpoint, filesystemType, label, uuid, partLabel, partUuid, detail.orElse(null));
        }

    }
}
