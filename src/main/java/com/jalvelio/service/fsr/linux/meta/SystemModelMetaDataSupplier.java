/*
 * Builds the system.json metadata item that describes the machine's storage. It first gets a block
 * device model from lsblk and fills in missing filesystem types from the mountinfo table. The disk
 * lister, the filesystem lister and the btrfs supplier then supply their parts, the disk and
 * filesystem listers working from the same fixed model. The combined LinuxFsbSystemModel is
 * serialized to JSON. If reading devices or mountinfo fails, or writing the JSON fails, the error
 * is logged and the result is an empty Optional rather than an exception.
 */
package com.jalvelio.service.fsr.linux.meta;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.meta.MetaDataItem;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.service.fsr.linux.FilesystemLister;
import com.jalvelio.service.fsr.linux.FilesystemListerImpl;
import com.jalvelio.service.fsr.linux.LsDisks;
import com.jalvelio.service.fsr.linux.LsDisksImpl;
import com.jalvelio.service.fsr.linux.Lsblk;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.talrotro.shared.linux.mount.MountInfo;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemModelMetaDataSupplier {

    private static final Logger LOGGER = LoggerFactory.getLogger(SystemModelMetaDataSupplier.class);
    /**
     * Recorded as the version of every model produced here. LinuxFsbSystemModel rejects values
     * below 1.
     */
    private static final int VERSION = 1;

    private final StringResource stringResource;
    private final ObjectMapper objectMapper;
    private final TreePathFactory treePathFactory;
    /**
     * Sets the boot type recorded in the model: true gives EFI, false gives BIOS.
     */
    private final boolean efiBoot;
    private final BlockDeviceModelSupplier blockDeviceModelSupplier;
    private final MountInfoSupplier mountInfoSupplier;
    private final FilesystemLister filesystemLister;
    private final LsDisks lsDisks;
    private final BtrfsFilesystemSupplier btrfsFilesystemSupplier;

    /**
     * Production wiring. The block device model comes from the lsblk executable found through the
     * string resources, and mount data comes from /proc/self/mountinfo of the current process.
     * Both sources are opened on each call, not at construction.
     */
    public SystemModelMetaDataSupplier(boolean efiBoot,
                                       StringResource stringResource,
                                       ObjectMapper objectMapper,
                                       TreePathFactory treePathFactory,
                                       BtrfsFilesystemSupplier btrfsFilesystemSupplier) {
        this(efiBoot, stringResource, objectMapper, treePathFactory,
                () -> Lsblk.findExecutable(stringResource).getBlockDeviceModel(),
                () -> new FileInputStream("/proc/self/mountinfo"),
                new FilesystemListerImpl(stringResource),
                new LsDisksImpl(stringResource),
                btrfsFilesystemSupplier);
    }

    /**
     * Lets tests replace every external source with fakes. Each supplier is called once per
     * getSystemModelMetaData call.
     */
    @VisibleForTesting
    SystemModelMetaDataSupplier(boolean efiBoot,
                                       StringResource stringResource,
                                       ObjectMapper objectMapper,
                                       TreePathFactory treePathFactory,
                                       BlockDeviceModelSupplier blockDeviceModelSupplier,
                                       MountInfoSupplier mountInfoSupplier,
                                       FilesystemLister filesystemLister,
                                       LsDisks lsDisks,
                                       BtrfsFilesystemSupplier btrfsFilesystemSupplier) {
        this.efiBoot = efiBoot;
        this.stringResource = stringResource;
        this.objectMapper = objectMapper;
        this.treePathFactory = treePathFactory;
        this.blockDeviceModelSupplier = blockDeviceModelSupplier;
        this.mountInfoSupplier = mountInfoSupplier;
        this.filesystemLister = filesystemLister;
        this.lsDisks = lsDisks;
        this.btrfsFilesystemSupplier = btrfsFilesystemSupplier;
    }

    /**
     * Returns empty if the block devices or mountinfo could not be read, or if the JSON could not
     * be written. Otherwise it returns an item holding the UTF-8 JSON bytes.
     */
    public Optional<MetaDataItem> getSystemModelMetaData() {
        return createBlockDeviceModel()
                .flatMap(this::getSystemModelMetaData);
    }

    private Optional<BlockDeviceModel> createBlockDeviceModel() {
        try {
            // Both the lsblk supplier and fixMissingFilesystemTypes run inside this try, so a
            // failure to open or parse mountinfo also yields an empty result.
            return Optional.of(fixMissingFilesystemTypes(blockDeviceModelSupplier.get()));
        } catch (FileNotFoundException e) {
            LOGGER.error(stringResource.getString("fsb.linux.system.meta.supplier.could.not.find.lsblk"), e);
        } catch (Exception e) {
            LOGGER.error(stringResource.getString("fsb.linux.system.meta.supplier.could.not.get.block.devices"), e);
        }
        return Optional.empty();
    }

    private BlockDeviceModel fixMissingFilesystemTypes(BlockDeviceModel model) throws IOException {
        // Try-with-resources closes the stream whether or not parsing succeeds.
        try (InputStream mountInfo = this.mountInfoSupplier.get()) {
            // Maps each mount point to its filesystem type. When a mount point appears twice, the
            // later entry wins: /mnt listed first as tmpfs and then as ext4 maps to ext4.
            Map<String, String> fsTypes = MountInfo.parse(mountInfo).stream()
                    .collect(Collectors.toMap(
                            MountInfo.Entry::getMountPoint,
                            MountInfo.Entry::getFsType,
                            (oldValue, newValue) -> newValue
                    ));

            Function<BlockDeviceModel.BlockDevice, BlockDeviceModel.BlockDevice> fixer = fixMissingFilesystemType(fsTypes);
            // Builds a new list and a new model instead of changing the supplied one, keeping the
            // device order.
            List<BlockDeviceModel.BlockDevice> devices = model.getDevices().stream()
                    .map(fixer)
                    .collect(Collectors.toList());
            return new BlockDeviceModel(devices);
        }
    }

    /**
     * A device is rebuilt only if it has no filesystem type, has a mount point, and that mount
     * point is in the map. For example, a device mounted at /boot with an empty type and a
     * mountinfo entry mapping /boot to vfat comes back with type vfat. All other devices are
     * returned unchanged.
     */
    private Function<BlockDeviceModel.BlockDevice, BlockDeviceModel.BlockDevice> fixMissingFilesystemType(Map<String, String> fsTypes) {
        return dev -> {
            if (dev.getFilesystemType().isEmpty() && dev.getMountpoint().isPresent() && fsTypes.containsKey(dev.getMountpoint().get())) {
                String fsType = fsTypes.get(dev.getMountpoint().get());
                LOGGER.debug("Fixing missing filesystem type for {} ({})", dev.getMountpoint().get(), fsType);
                return fixBlockDevice(dev, fsType);
            }
            return dev;
        };
    }

    /**
     * Copies every field of dev except the filesystem type. Each Optional is unwrapped to null so
     * absent values stay absent, while getHostChannelTargetLun is passed through without
     * unwrapping.
     */
    private BlockDeviceModel.BlockDevice fixBlockDevice(BlockDeviceModel.BlockDevice dev, String fsType) {
        return new BlockDeviceModel.BlockDevice(
                dev.getDevice().orElse(null),
                fsType,
                dev.getSize().orElse(null),
                dev.getType().orElse(null),
                dev.getMountpoint().orElse(null),
                dev.getReadonly().orElse(null),
                dev.getRemovable().orElse(null),
                dev.getHotplug().orElse(null),
                dev.getTransport().orElse(null),
                dev.getHostChannelTargetLun(),
                dev.getPhysicalSectorSize().orElse(null),
                dev.getLogicalSectorSize().orElse(null),
                dev.getFilesystemLabel().orElse(null),
                dev.getFilesystemUuid().orElse(null),
                dev.getPartitionLabel().orElse(null),
                dev.getPartitionUuid().orElse(null)
        );
    }

    private Optional<MetaDataItem> getSystemModelMetaData(BlockDeviceModel blockDeviceModel) {
        // getDisks, getFilesystems and getBtrfs run before the try below, so an exception they
        // throw is not turned into an empty result.
        LinuxFsbSystemModel systemModel = new LinuxFsbSystemModel(
                VERSION,
                efiBoot ? LinuxFsbSystemModel.BootType.EFI : LinuxFsbSystemModel.BootType.BIOS,
                blockDeviceModel.getDevices(),
                getDisks(blockDeviceModel),
                getFilesystems(blockDeviceModel),
                getBtrfs());

        try {
            String modelJson = systemModel.toJson(objectMapper);
            // Stored at the tree path built from linux_fsb and system.json, with the JSON encoded
            // as UTF-8 bytes.
            return Optional.of(new MetaDataItem(treePathFactory.create("linux_fsb", "system.json"), modelJson.getBytes(StandardCharsets.UTF_8)));
        } catch (JsonProcessingException e) {
            LOGGER.error(stringResource.getString("fsb.linux.system.meta.supplier.error.could.not.write"), e);
            return Optional.empty();
        }
    }

    private List<BtrfsFilesystem> getBtrfs() {
        return this.btrfsFilesystemSupplier.getBtrfsFilesystems();
    }

    private List<Filesystem> getFilesystems(BlockDeviceModel blockDeviceModel) {
        return this.filesystemLister.getFilesystems(blockDeviceModel);
    }

    private List<Disk> getDisks(BlockDeviceModel blockDeviceModel) {
        return lsDisks.getDisks(blockDeviceModel);
    }


    /**
     * Returns a new stream on each call, and the caller closes it.
     */
    interface MountInfoSupplier {
        InputStream get() throws IOException;
    }

    /**
     * May throw IOException or InterruptedException, and createBlockDeviceModel turns both into an
     * empty result.
     */
    interface BlockDeviceModelSupplier {
        BlockDeviceModel get() throws IOException, InterruptedException;
    }
}
