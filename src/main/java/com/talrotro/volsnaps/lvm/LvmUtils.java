/*
 * Helpers for LVM snapshots: building snapshot names, matching an LVM volume to a scanned volume
 * by block device number, and rounding sizes to 512-byte units.
 */
package com.talrotro.volsnaps.lvm;

import com.jalvelio.common.StringResource;
import com.jalvelio.scan.Device;
import com.jalvelio.scan.Volume;
import com.google.common.base.Preconditions;
import com.talrotro.linux.system.NativeFileStat;
import com.talrotro.linux.system.NativeFileSystemUtil;
import com.talrotro.shared.linux.system.DeviceNumber;
import com.talrotro.volsnaps.lvm.models.LvmVolume;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LvmUtils {

    public static final String swName = "backuppro";
    public static final String lvmGuid = "48f1de1d-6366-4e80-af82-46b09e32dbf3";

    /**
     * Joins the fixed prefix, volume name, backup date and lvmGuid with underscores, so volume
     * home and date d give backuppro_home_d_ followed by lvmGuid.
     */
    public static String generateSnapshotName(String volumeName, String backupDate) {
        return MessageFormat.format(LvmUtils.swName + "_{0}_{1}_" + LvmUtils.lvmGuid, volumeName, backupDate);
    }

    /**
     * Returns true on the first device of v whose path exists, is a block device and has the same
     * device number as lvmVolume; devices failing any check are skipped, and an IOException from
     * stat is logged before the loop goes on.
     */
    public static boolean lvmMatchesVolume(StringResource strRes, LvmVolume lvmVolume, Volume v) {
        for (Device dev : v.getDevices()) {
            if (Files.exists(Paths.get(dev.getName())))
                try {
                    NativeFileStat stat = NativeFileSystemUtil.stat(dev.getName());
                    if (!stat.isBlockDevice())
                        continue;

                    final Optional<DeviceNumber> rDeviceNumber = stat.getRDeviceNumber();
                    // A block device without a device number fails here with
                    // IllegalStateException, which the IOException catch does not handle.
                    Preconditions.checkState(rDeviceNumber.isPresent());

                    if (!rDeviceNumber.get().equals(lvmVolume.getDeviceNumber())) {
                        continue;
                    }

                    return true;
                } catch (IOException ex) {
                    Logger log = LoggerFactory.getLogger(LvmUtils.class);
                    log.warn(strRes.format("lvm.failed.to.stat", dev.getName()), ex);
                }
        }
        return false;
    }

    // Rounds the size down to a multiple of 512 bytes
    public static long fixSize(long size) {
        // Example: 1000 gives 1000 - 488 = 512; since Java's remainder keeps the sign, -1000 gives
        // -1000 + 488 = -512.
        return size - (size % 512L);
    }

}
