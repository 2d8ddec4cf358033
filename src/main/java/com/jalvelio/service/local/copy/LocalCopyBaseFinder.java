/*
 * Finds a previous local copy that can serve as the base for an account's backup on a given date.
 * A base is returned only when local copy is enabled, the patch-chain validator lists the date as
 * valid for the account, a layout file named after the date exists in that date's folder, and
 * backup metadata can be read there. Every other case gives an empty result rather than an error.
 */
package com.jalvelio.service.local.copy;

import com.jalvelio.backup.BackupMetadataService;
import com.jalvelio.common.file.FileService;
import com.jalvelio.dto.backup.BackupMetadataTransferModel;
import com.jalvelio.dto.localcopy.LocalCopyBaseModel;
import com.jalvelio.dto.localcopy.LocalCopyModel;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LocalCopyBaseFinder {

    private static final Logger LOGGER = LoggerFactory.getLogger(LocalCopyBaseFinder.class);

    private final FileService fileService;

    private final BackupMetadataService backupMetadataService;

    @Autowired
    public LocalCopyBaseFinder(FileService fileService, BackupMetadataService backupMetadataService) {
        this.fileService = fileService;
        this.backupMetadataService = backupMetadataService;
    }

    Optional<LocalCopyBaseModel> getLocalCopyBaseModel(LocalCopyModel localCopyModel, UUID accountId, String backupDate,
                                                       LocalCopyPatchChainValidator localCopyPatchChainValidator) {
        // The || short-circuits, so the validator's getValidDates runs only when local copy is
        // enabled.
        if (!localCopyModel.isEnabled() || !localCopyPatchChainValidator.getValidDates(accountId).contains(backupDate)) {
            return Optional.empty();
        }

        // For a copy path P, account A and date D, this gives P/A/D, and the check below looks for
        // P/A/D/D.layout.
        Path parent = Paths.get(localCopyModel.getPath())
                .resolve(accountId.toString())
                .resolve(backupDate);

        if (fileService.exists(parent.resolve(backupDate + ".layout"))) {
            return getLocalCopyBackupModel(parent);
        } else {
            return Optional.empty();
        }
    }

    private Optional<LocalCopyBaseModel> getLocalCopyBackupModel(Path parent) {
        try {
            Optional<BackupMetadataTransferModel> baseMetadata = backupMetadataService.findTransferModel(parent);

            // No metadata gives empty; otherwise the base keeps the stored backup mode and global
            // threshold, with the date folder as its location.
            return baseMetadata.map(b -> new LocalCopyBaseModel(b.getBackupMode(), parent, b.getGlobalThreshold()));
        } catch (IOException ex) {
            // A read failure is treated like a missing base and logged only at debug level, so an
            // unreadable copy falls back to no base instead of failing the caller.
            LOGGER.debug("Failed to load metadata from {}, ignoring path as potential local copy", parent, ex);
            return Optional.empty();
        }
    }
}
