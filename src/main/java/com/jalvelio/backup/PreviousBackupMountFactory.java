/*
 * Builds a PreviousBackupMount that lets the last backup's copy of a mount be read back and
 * compared, but only when the last backup's info and the previous mount path are both given and
 * that path resolves to a mount id. The mount's erasure ranges become sequential queries for a
 * DeletionItemChecker. The local mount input is wrapped in a RecoverableBackupMountMetaInput keyed
 * by backup date and mount id, which feeds a PreviousBackupMountReaderProvider. Missing entries
 * come from the caller's supplier when given, otherwise from the backup context on demand. In
 * every other case an empty PreviousBackupMount is returned.
 */
package com.jalvelio.backup;

import com.jalvelio.backup.statistics.BackupAccumulator;
import com.jalvelio.common.RangeList;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.deletions.DeletionItemChecker;
import com.jalvelio.indexio.ExtraDataKeyFilter;
import com.jalvelio.layout.DataErasureEntry;
import com.jalvelio.layout.MountEntry;
import com.talrotro.telemetry.TelemetrySession;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

public class PreviousBackupMountFactory {
    private final ExtraDataKeyFilter extraDataKeyFilter;
    /**
     * Only passed through to each RecoverableBackupMountMetaInput built here.
     */
    private final boolean cacheRetrievalEnabled;
    private final BackupContext backupContext;
    private final StringResource strRes;
    /**
     * Supplies the missing entries already recorded for the matched mount id, handed to the mount
     * alongside the supplier.
     */
    private final BaseBackupInfo baseBackupInfo;

    public PreviousBackupMountFactory(ExtraDataKeyFilter extraDataKeyFilter,
                                      boolean cacheRetrievalEnabled,
                                      BackupContext backupContext,
                                      StringResource strRes,
                                      BaseBackupInfo baseBackupInfo) {
        this.extraDataKeyFilter = extraDataKeyFilter;
        this.cacheRetrievalEnabled = cacheRetrievalEnabled;
        this.backupContext = backupContext;
        this.strRes = strRes;
        this.baseBackupInfo = baseBackupInfo;
    }

    public PreviousBackupMount createBackupMount(Optional<BackupInfo> lastBackupInfoOptional,
                                                 Optional<TreePath> previousMountPoint,
                                                 Optional<MissingEntriesSupplier> missingEntriesSupplier,
                                                 BackupAccumulator accumulator, TelemetrySession telemetrySession) {

        // If either optional is empty, control falls through to the empty mount at the end.
        if (lastBackupInfoOptional.isPresent() && previousMountPoint.isPresent()) {
            BackupInfo lastBackupInfo = lastBackupInfoOptional.get();
            Optional<UUID> previousMountId = lastBackupInfo
                    .getMountIdForPath(previousMountPoint.get());

            if (previousMountId.isPresent()) {
                LocalBackupMountInput localMetaInput = lastBackupInfo.getMountInput(previousMountId.get());

                // Erasure entries come from the closest mount for the path rather than the exact
                // id lookup above; if none is found, the list is empty and the checker gets no
                // queries.
                List<DataErasureEntry> deletionEntries = lastBackupInfo
                        .getClosestMountForPath(previousMountPoint.get())
                        .map(MountEntry::getDataErasureEntryList)
                        .orElse(Collections.emptyList());

                // One sequential range query per erasure entry, kept in the entries' order.
                List<RangeList.Query> deletionQueries = deletionEntries.stream()
                        .map(DataErasureEntry::getRangeList)
                        .map(RangeList::newSequentialQuery)
                        .collect(Collectors.toList());

                // The mount is identified by the last backup's layout date in seconds plus the
                // mount UUID; the same pair keys the fallback missing-entries lookup below.
                BackupMountId backupMountId = new BackupMountId(new BackupDate(lastBackupInfo
                        .getLayout().getBackupDateInSeconds()), previousMountId.get());

                RecoverableBackupMountMetaInput recoverableMetaInput =
                        new RecoverableBackupMountMetaInput(
                                previousMountPoint.get(),
                                backupMountId,
                                localMetaInput,
                                backupContext,
                                FileService.INSTANCE,
                                strRes,
                                accumulator, cacheRetrievalEnabled);

                return new PreviousBackupMount(backupMountId.getMountId(),
                        new PreviousBackupMountReaderProvider(
                                extraDataKeyFilter,
                                lastBackupInfo.getBackupKey(),
                                recoverableMetaInput,
                                strRes),
                        missingEntriesSupplier.orElse(() ->
                                backupContext.getMissingEntries(
                                        backupMountId.getBackupDate().getDateInSeconds(),
                                        backupMountId.getMountId(),
                                        false,
                                        telemetrySession)
                        ),
                        baseBackupInfo.getMountInfo(previousMountId).getMissingEntries(), new DeletionItemChecker(deletionQueries)
                );
            }
        }

        // Reached when info or path is absent or the path maps to no mount id.
        return new PreviousBackupMount();
    }
}
