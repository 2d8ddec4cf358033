/*
 * Reports which parts of a local-copy backup are missing for one mount point, by reading a text
 * record named after the mount id in the backup directory. A present record is parsed as a
 * RangeList and returned with false as the first flag. An absent mount id or an absent record
 * yields NONE. A record that cannot be read is logged with a localized message and yields FULL.
 */
package com.jalvelio.backup.localcopy;

import com.jalvelio.backup.BaseBackupInfo;
import com.jalvelio.backup.BaseBackupMountPointInfo;
import com.jalvelio.common.RangeList;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.issue.Issue;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalCopyBaseBackupInfo implements BaseBackupInfo {
    final private static Logger LOGGER = LoggerFactory.getLogger(LocalCopyBaseBackupInfo.class);
    final private StringResource strRes;
    final private FileService fileService;
    final private Path backupPath;

    public LocalCopyBaseBackupInfo(StringResource strRes, FileService fileService, Path backupPath) {
        this.strRes = strRes;
        this.fileService = fileService;
        this.backupPath = backupPath;
    }


    @Override
    @SuppressWarnings("squid:S1166")
    public BaseBackupMountPointInfo getMountInfo(Optional<UUID> mountIdOptional) {

        // Without a mount id there is nothing to look up, so no file is probed.
        if (!mountIdOptional.isPresent()) {
            return BaseBackupMountPointInfo.NONE;
        }

        final UUID mountId = mountIdOptional.get();

        // The record sits directly in backupPath as <mountId>.missing, one file per mount point.
        final Path missingPath = backupPath.resolve(mountId.toString() + ".missing");
        if (fileService.isRegularFile(missingPath)) {
            try {
                try (final Reader reader = fileService.newBufferedReader(missingPath, StandardCharsets.UTF_8)) {
                    final RangeList rangeList = RangeList.fromString(reader);
                    return new BaseBackupMountPointInfo(false, rangeList);
                }
            } catch (IOException e) {
                final Issue error =
                        Issue.error("localcopy.could.not.read.missing.0", mountId.toString());
                LOGGER.error(error.format(strRes), e);
                return BaseBackupMountPointInfo.FULL;
            }
        } else {
            return BaseBackupMountPointInfo.NONE;
        }
    }
}
