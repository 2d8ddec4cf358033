package com.jalvelio.service.local.copy;

import com.jalvelio.backup.BackupMetadataService;
import com.jalvelio.common.file.FileService;
import com.jalvelio.dto.backup.BackupMetadataTransferModel;
import com.jalvelio.dto.backup.BackupMode;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Checks the local copy destination for valid backups and returns the backup dates that can be
 * restored from.
 */
@Component
public class LocalCopyPatchChainValidator {
    private static final Logger LOGGER = LoggerFactory.getLogger(LocalCopyPatchChainValidator.class);

    private final BackupMetadataService backupMetadataService;
    private final LocalCopyFeatureService localCopyFeatureService;
    private final FileService fileService;

    /**
     * @param backupMetadataService Used to get the metadata object from each of the local copy backups
     * @param localCopyFeatureService Used to get the paths to the backups that might have been made
     * @param fileService Used to get information from the file system about the possible local copy
     *                    destinations
     */
    @Autowired
    public LocalCopyPatchChainValidator(BackupMetadataService backupMetadataService,
                                        LocalCopyFeatureService localCopyFeatureService,
                                        FileService fileService) {
        this.backupMetadataService = backupMetadataService;
        this.localCopyFeatureService = localCopyFeatureService;
        this.fileService = fileService;
    }

    /**
     * Each folder in the account's local copy destination is named after the date of its backup.
     * A date is valid when its backup and every backup in its chain down to a full backup is valid.
     * @param accountId The associated Account Id that the backups that are being restored
     *                 will restore backup for
     * @return the available backup dates that can be restored from
     */
    public List<String> getValidDates(UUID accountId) {
        Map<String, Boolean> dates = getDates(accountId);
        return dates.entrySet().stream()
                .filter(Map.Entry::getValue).map(Map.Entry::getKey)
                .collect(Collectors.toList());
    }

    /**
     * Maps each fourteen-digit folder name to whether its chain is restorable. Folders visited
     * while walking a chain are recorded too, so each is checked at most once.
     */
    Map<String, Boolean> getDates(UUID accountId) {

        Path localCopyLocation = Paths.get(localCopyFeatureService.getModel().getPath())
                .resolve(accountId.toString());

        Map<String, Boolean> restorableByDate = Maps.newHashMap();

        List<File> files = Lists.newArrayList(fileService.listFiles(localCopyLocation.toFile()));
        // Newest names come first, because fourteen-digit timestamps sort in date order. Walking
        // an incremental backup's chain then fills in older entries before the loop reaches them.
        files.sort(Comparator.reverseOrder());

        files.forEach(file -> {
            String date = file.getName();
            if (Pattern.matches("\\d{14}", date)) {
                // Dates already settled while walking a newer chain are skipped.
                if (!restorableByDate.containsKey(date)) {
                    checkRestorable(file.toPath().toAbsolutePath(), restorableByDate);
                }
            }
        });

        return restorableByDate;

    }

    private boolean looksLikeBackup(Path path, String date) {
        return fileService.exists(path.resolve("metadata.json")) &&
                fileService.exists(path.resolve(date + ".layout"));
    }

    private String getDate(Path path) {
        Path fileName = path.getFileName();
        if (fileName == null) {
            throw new IllegalStateException("local copy filename cannot be null");
        }
        return fileName.toString();
    }

    /**
     * Returns whether the backup at path can be restored and records the result under its folder
     * name. Recursion follows base backups until a full backup or a failure.
     */
    private boolean checkRestorable(Path path, Map<String, Boolean> restorableByDate) {

        String date = this.getDate(path);

        // A missing base folder gives false but records nothing, since the folder was never
        // listed.
        if (!path.toFile().exists()) {
            return false;
        }

        if (!looksLikeBackup(path, date)) {
            restorableByDate.put(date, false);
            return false;
        }

        try {
            BackupMetadataTransferModel backupMetadata = backupMetadataService.getTransferModel(path);

            // Only metadata version 2 is accepted.
            if (backupMetadata.getVersion() != 2) {
                restorableByDate.put(date, false);
                return false;
            }

            if (backupMetadata.getBackupMode() == BackupMode.FULL) {
                restorableByDate.put(date, true);
                return true;
            }

            // An incremental backup without a base date throws here, and the catch below marks it
            // invalid.
            String parentDate = backupMetadata.getBaseBackupDate()
                    .orElseThrow(() -> new IllegalStateException("base backup required"));

            Path parent = path.getParent();
            if (parent == null) {
                throw new IllegalStateException("local copy parent cannot be null");
            }
            // The base backup is looked for as a sibling folder named after its date. The date is
            // rechecked even if already recorded, so long chains recurse in full.
            if (checkRestorable(parent.resolve(parentDate), restorableByDate)) {
                restorableByDate.put(date, true);
                return true;
            }
        } catch (Exception ex) {
            LOGGER.debug("Invalid local copy metadata for {}", path, ex);
        }

        restorableByDate.put(date, false);
        return false;
    }

}
