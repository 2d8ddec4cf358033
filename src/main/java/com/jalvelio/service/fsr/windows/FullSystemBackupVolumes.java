/*
 * Picks which volumes' local drive letters go into a full-system backup. getDrivePaths reads the
 * USB setting once and keeps every volume when it is true. Otherwise it keeps only volumes with no
 * device that the DeviceEvaluator reports as USB. The kept volumes then go to
 * Volumes.getLocalDriveLetters, and each skipped volume is logged with a readable label.
 */
package com.jalvelio.service.fsr.windows;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.scan.Device;
import com.jalvelio.scan.DeviceEvaluator;
import com.jalvelio.scan.Volume;
import com.jalvelio.scan.Volumes;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.FullSystemBackupIncludesUsbDrivesSetting;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FullSystemBackupVolumes {

    private static final Logger LOGGER = LoggerFactory.getLogger(FullSystemBackupVolumes.class);
    private final DeviceEvaluator deviceEvaluator;
    private final FullSystemBackupIncludesUsbDrivesSetting fullSystemBackupIncludesUsbDrivesSetting;
    private final StringResource stringResource;

    @Autowired
    public FullSystemBackupVolumes(DeviceEvaluator deviceEvaluator,
                                   FullSystemBackupIncludesUsbDrivesSetting fullSystemBackupIncludesUsbDrivesSetting,
                                   StringResource stringResource) {
        this.deviceEvaluator = deviceEvaluator;
        this.fullSystemBackupIncludesUsbDrivesSetting = fullSystemBackupIncludesUsbDrivesSetting;
        this.stringResource = stringResource;
    }

    List<TreePath> getDrivePaths(SettingStore settingStore, Iterable<Volume> volumes) {
        boolean includeUSB = fullSystemBackupIncludesUsbDrivesSetting.getValue(settingStore);
        // The stream is sequential, so volumes are checked, and skipped ones logged, in the
        // input's iteration order.
        return Volumes.getLocalDriveLetters(StreamSupport.stream(volumes.spliterator(), false)
                .filter(volume -> includeUSB || volumeHasNoUsbDevice(volume))
                .collect(Collectors.toList()));
    }

    private boolean volumeHasNoUsbDevice(Volume volume) {
        // Returns at the first USB device, so a volume is logged once even when several of its
        // devices are USB; a volume with no devices counts as non-USB and is kept.
        for (Device device : volume.getDevices()) {
            if (deviceEvaluator.isUSB(device)) {
                LOGGER.info(stringResource.format("skipping.inclusion.of.usb.storage.device.0",
                        getDeviceLabel(volume, device)));
                return false;
            }
        }
        return true;
    }

    private String getDeviceLabel(Volume volume, Device device) {
        // Uses the first mount point whose last path element is two characters ending in a colon,
        // such as "E:"; a volume with no such mount point is labelled with the device name
        // instead.
        return volume.getMountPoints()
                .stream()
                .map(Volume.MountPoint::getTreePath)
                .map(TreePath::getName)
                .filter(name -> name.length() == 2 && name.endsWith(":"))
                .findFirst()
                .orElse(device.getName());
    }
}
