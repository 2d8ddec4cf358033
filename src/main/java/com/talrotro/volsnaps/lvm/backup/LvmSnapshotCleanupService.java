/*
 * Finds leftover LVM snapshots and removes them. cleanup lists every logical volume and keeps
 * those whose attributes mark them as snapshots and whose full name matches a pattern built from
 * LvmUtils values. It hands each one to deleteSnapShot, which unmounts the device if it is mounted
 * and then removes it. A failure on one snapshot is logged and skipped, so the others are still
 * tried; only a failure to list volumes stops the run. The service is registered only when
 * LinuxCondition holds.
 */
package com.talrotro.volsnaps.lvm.backup;

import com.jalvelio.common.StringResource;
import com.jalvelio.config.LinuxCondition;
import com.talrotro.unix.mount.MountService;
import com.talrotro.volsnaps.lvm.LvmUtils;
import com.talrotro.volsnaps.lvm.models.LogicalVolumeAttributes;
import com.talrotro.volsnaps.lvm.models.LvmVolume;
import com.talrotro.volsnaps.lvm.services.LvmFunctions;

import java.util.Collection;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Service;

@Service
@Conditional(LinuxCondition.class)
public class LvmSnapshotCleanupService {

    private static final Logger LOGGER = LoggerFactory.getLogger(LvmSnapshotCleanupService.class);

    private final LvmFunctions lvmFunctions;

    private final MountService mountService;

    private final StringResource strRes;

    @Autowired
    LvmSnapshotCleanupService(LvmFunctions lvmFunctions, MountService mountService,
            StringResource strRes) {
        this.lvmFunctions = lvmFunctions;
        this.mountService = mountService;
        this.strRes = strRes;
    }

    void cleanup() {
        LOGGER.info(strRes.getString("lvm.snapshot.cleanup.started"));
        // Only a listing failure reaches this catch, because deleteSnapShot handles its own
        // errors; on this path the completed message is never logged.
        try {
            listAllSnapshots()
                    .filter(volume -> checkSnapshotName(volume.getName()))
                    .forEach(this::deleteSnapShot);
        } catch (LvmFunctions.LvmException ex) {
            LOGGER.error(strRes.getString("lvm.snapshot.cleanup.failed"), ex);
            return;
        }
        LOGGER.info(strRes.getString("lvm.snapshot.cleanup.completed"));
    }

    private void deleteSnapShot(LvmVolume volume) {
        String snapShotName = volume.getName();
        String snapShotPath = volume.getPath();
        // Catching every Exception stops one busy or broken snapshot from ending the forEach in
        // cleanup. Unmounting comes first because LVM will not remove a logical volume that is
        // still open.
        try {
            if (mountService.checkDeviceMounted(snapShotPath)) {
                LOGGER.debug(strRes.format("lvm.snapshot.orphan.unmount", snapShotName));
                mountService.unmount(snapShotPath);
            }
            LOGGER.debug(strRes.format("lvm.snapshot.orphan.remove", snapShotName));
            lvmFunctions.removeSnapshot(snapShotPath);
        } catch (Exception e) {
            LOGGER.error(strRes
                    .format("lvm.snapshot.orphan.removal.failed", snapShotName, snapShotPath), e);
        }
    }

    private Stream<LvmVolume> listAllSnapshots() throws LvmFunctions.LvmException {
        try {
            final Collection<LvmVolume> volumes = lvmFunctions.getVolumes();
            return volumes.stream().filter(
                    vol -> vol.getAttr().getVolumeType() == LogicalVolumeAttributes.VolumeType.SNAPSHOT);
        } catch (LvmFunctions.LvmException e) {
            // Logged here and rethrown so that cleanup stops before it deletes anything.
            String msg = strRes.format("lvm.snapshot.snapshot.listing.error");
            LOGGER.error(msg, e);
            throw new LvmFunctions.LvmException(msg);
        }
    }

    private boolean checkSnapshotName(String name) {
        // matches() requires the whole name to fit, so a name must begin with LvmUtils.swName and
        // end with LvmUtils.lvmGuid, with anything in between; volumes without both parts are left
        // alone.
        Pattern pattern = Pattern.compile(LvmUtils.swName + ".*" + LvmUtils.lvmGuid);
        return pattern.matcher(name).matches();
    }
}
