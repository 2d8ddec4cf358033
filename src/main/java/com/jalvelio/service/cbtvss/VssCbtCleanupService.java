/*
 * Deletes persistent VSS snapshot sets not tied to the newest online backup and rewrites the
 * snapshot registry to match. cleanup finds the latest date among online-type backups, keeps
 * registry entries with exactly that date, and asks the snapshot services to remove the other
 * sets. If no online backup exists, every stored entry becomes a removal candidate. Only sets the
 * service reports as removed are dropped from the registry, so a set whose deletion is not
 * confirmed stays recorded for a later run. Registry read and write failures are logged, not
 * thrown.
 */
package com.jalvelio.service.cbtvss;

import com.jalvelio.backup.BackupDate;
import com.jalvelio.cleanup.services.CleanupService;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.config.WindowsCondition;
import com.jalvelio.dto.tasks.BackupInfo;
import com.jalvelio.dto.tasks.BackupType;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.vss.SnapshotServicesFacade;
import com.jalvelio.vss.snapshot.VssSnapshotRegistry;
import com.jalvelio.vss.snapshot.VssSnapshotRegistryEntry;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Service;

@Service
@Conditional(WindowsCondition.class)
public class VssCbtCleanupService implements CleanupService {

    private static final Logger LOGGER = LoggerFactory.getLogger(VssCbtCleanupService.class);

    private final VssSnapshotRegistry vssSnapshotRegistry;
    private final VssCbtFeatureService featureService;

    private final SettingStore settingStore;
    private final StringResource strRes;
    private final SnapshotServicesFacade.Factory snapshotServiceFactory;

    @Autowired
    public VssCbtCleanupService(VssSnapshotRegistry vssSnapshotRegistry,
                                VssCbtFeatureService featureService,
                                SettingStore settingStore,
                                StringResource strRes,
                                SnapshotServicesFacade.Factory snapshotServiceFactory) {
        this.vssSnapshotRegistry = vssSnapshotRegistry;
        this.featureService = featureService;
        this.settingStore = settingStore;
        this.strRes = strRes;
        this.snapshotServiceFactory = snapshotServiceFactory;
    }

    @Override
    public void cleanup(List<BackupInfo> backupInfos) {
        // Without shadow-copy support, neither the snapshots nor the registry are touched.
        if (!featureService.isSupported()) {
            return;
        }

        LOGGER.info(strRes.getString("persist.snapshot.cleanup"));

        // Empty when no backup is ONLINE, ROLLUP or FINALISE_PENDING, which makes every stored
        // entry a removal candidate below.
        Optional<String> latestOnlineBackup = getLatestBackup(backupInfos);

        try {
            List<VssSnapshotRegistryEntry> storedEntries = vssSnapshotRegistry.getSnapshots();

            // For example, entries for backups A and B with B the latest online backup give a
            // removal list holding only A's entry.
            List<VssSnapshotRegistryEntry> entriesToRemove =
                    latestOnlineBackup
                            .map(backup -> getEntriesToRemove(storedEntries, backup))
                            .orElse(storedEntries);

            // Returning here also skips the registry write, so an unchanged registry is never
            // rewritten.
            if (entriesToRemove.isEmpty())
                return;

            entriesToRemove.forEach(e -> LOGGER.debug("Removing snapshot set {} (backup {}.) Snapshots: {}",
                    e.getSnapshotSetId(), e.getBackupDate(), collectSnapshotIds(e)));

            List<UUID> removedSets = remove(entriesToRemove);

            String removedIds = removedSets
                    .stream()
                    .map(Object::toString)
                    .collect(Collectors.joining(", "));

            LOGGER.debug("Removed persistent snapshot sets: {}", removedIds);

            // Filtered by the ids the service confirmed, not by entriesToRemove, so entries whose
            // sets were not actually removed are kept.
            List<VssSnapshotRegistryEntry> remainingSets = storedEntries
                    .stream()
                    .filter(entry -> !removedSets.contains(UUID.fromString(entry.getSnapshotSetId())))
                    .collect(Collectors.toList());

            remainingSets.forEach(e -> LOGGER.debug("Retaining snapshot set {} (backup {}.) Snapshots: {}",
                    e.getSnapshotSetId(), e.getBackupDate(), collectSnapshotIds(e)));

            LOGGER.info(strRes.format("persist.snapshot.0.cleanup.completed", removedSets.size()));

            // Written last, after removal has finished, so the registry records the outcome of
            // this run.
            vssSnapshotRegistry.set(remainingSets);

        } catch (IOException ex) {
            LOGGER.error(strRes.getString("persist.snapshot.cleanup.error"), ex);
        }
    }

    /**
     * Joins the snapshot id of every volume in the entry with commas, for the debug log lines.
     */
    private String collectSnapshotIds(VssSnapshotRegistryEntry e) {
        return e
                .getVolumes()
                .stream()
                .map(VssSnapshotRegistryEntry.Volume::getSnapshotId)
                .collect(Collectors.joining(", "));
    }

    /**
     * Each stored set id is parsed with UUID.fromString, so a malformed id throws
     * IllegalArgumentException, which cleanup does not catch; the result lists only the ids the
     * facade reports as removed.
     */
    private List<UUID> remove(List<VssSnapshotRegistryEntry> entriesToRemove) {
        SnapshotServicesFacade snapshotServices = snapshotServiceFactory.createSnapshotServices(IssueHandler.empty());

        List<UUID> snapshotSetIds = entriesToRemove
                .stream()
                .map(VssSnapshotRegistryEntry::getSnapshotSetId)
                .map(UUID::fromString)
                .collect(Collectors.toList());

        return snapshotServices.removeSnapshots(snapshotSetIds);
    }

    /**
     * Matching is exact string equality with the BackupDate.asString form produced by
     * getLatestBackup, so stored dates must use that same format to be kept.
     */
    private List<VssSnapshotRegistryEntry> getEntriesToRemove(List<VssSnapshotRegistryEntry> storedEntries,
                                                              String latestOnlineBackup) {
        return storedEntries
                .stream()
                .filter(entry -> !entry.getBackupDate().equals(latestOnlineBackup))
                .collect(Collectors.toList());
    }

    /**
     * Takes the greatest date by natural order among online-type backups and formats it with
     * BackupDate, so it can be compared with registry entry dates.
     */
    private Optional<String> getLatestBackup(List<BackupInfo> backupInfos) {
        return backupInfos
                .stream()
                .filter(this::isOnline)
                .map(BackupInfo::getDate)
                .max(Comparator.naturalOrder())
                .map(time -> new BackupDate(time).asString());
    }

    /**
     * Only these three types count when choosing which snapshot set to keep.
     */
    private boolean isOnline(BackupInfo backupInfo) {
        BackupType type = backupInfo.getType();
        return type == BackupType.ONLINE || type == BackupType.ROLLUP || type == BackupType.FINALISE_PENDING;
    }
}
