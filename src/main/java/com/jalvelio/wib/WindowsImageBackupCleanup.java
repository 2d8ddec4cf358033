/*
 * Deletes old backup dumps under the computer dump path when run, choosing what to delete from the
 * layout version recorded in the last backup's info. Version 2 deletes the whole computer dump
 * path; any later version deletes each listed backup directory except the one named in the last
 * backup's params. Nothing is deleted when there is no last backup info or the version is below 2.
 * The cancellation token is passed to every FileService deletion.
 */
package com.jalvelio.wib;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.treepath.TreePath;
import com.google.common.base.Joiner;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class WindowsImageBackupCleanup implements Runnable {
    
    private static final Logger LOGGER =
        LoggerFactory.getLogger(WindowsImageBackupCleanup.class);

    /**
     * Runnable that only logs that cleanup is disabled -- useful if no cleanup is required
     */
    public static final Runnable DISABLED = () -> LOGGER.debug("Windows Image Backup dump cleanup disabled");


    private final FileService fileService;
    private final StringResource strRes;
    private final TreePath computerDumpPath;
    private final CancellationToken cancellationToken;
    private final Optional<BackupInfo> lastBackupInfo;
    /**
     * Candidate directory names under the computer dump path, used only for layouts above version
     * 2.
     */
    private final List<String> backupDirectoryNames;

    WindowsImageBackupCleanup(FileService fileService, StringResource strRes,
            TreePath computerDumpPath, CancellationToken cancellationToken,
            Optional<BackupInfo> lastBackupInfo, List<String> backupDirectoryNames) {
        this.fileService = fileService;
        this.strRes = strRes;
        this.computerDumpPath = computerDumpPath;
        this.cancellationToken = cancellationToken;
        this.lastBackupInfo = lastBackupInfo;
        this.backupDirectoryNames = backupDirectoryNames;
    }

    @Override
    public void run() {
        LOGGER.debug("Windows Image Backup dump cleanup started");

        // if no previous backup info then we can't cleanup old files
        if (this.lastBackupInfo.isPresent()) {

            // delete old backups that Windows Image Backup dumped to disk

            // version 2: delete the whole computer dump path
            if (lastBackupInfo.get().getLayout().getDetail().getVersion() == 2) {
                // The TreePath is joined with the platform separator to form the filesystem path
                // handed to FileService.
                fileService.deleteFiles(
                    Paths.get(this.computerDumpPath.getFullPath(Joiner.on(File.separatorChar))),
                    strRes, cancellationToken);
            }
            else if (lastBackupInfo.get().getLayout().getDetail().getVersion() > 2) {

                // The excluded name comes from the layout params under the
                // WIB_BACKUP_DIRECTORY_NAME key; a missing entry leaves it empty, so every listed
                // directory is deleted, and a non-String value makes the cast throw
                // ClassCastException.
                Optional<String> backupDirectoryNameToExclude = Optional.ofNullable(
                    (String) lastBackupInfo.get().getLayout().getDetail().getParams().get(
                    WindowsImageBackupDump.WIB_BACKUP_DIRECTORY_NAME.getKey()));

                LOGGER.debug("WIB directory to exclude from deletion: " +
                        backupDirectoryNameToExclude.orElse(""));

                for (String backupDirectoryName : backupDirectoryNames) {

                    final Path backupDirectoryPath = Paths.get(
                            this.computerDumpPath.getFullPath(Joiner.on(File.separatorChar)),
                            backupDirectoryName);

                    // Example: listed names A and B with exclusion B delete only A; exclusion C
                    // deletes both.
                    if (backupDirectoryNameToExclude.isPresent() &&
                            backupDirectoryNameToExclude.get().equals(backupDirectoryName))
                        continue;

                    LOGGER.debug("Deleting backup dump directory: " + backupDirectoryPath);

                    this.fileService.deleteFiles(backupDirectoryPath, strRes, this.cancellationToken);
                }
            }
        }
    }
}
