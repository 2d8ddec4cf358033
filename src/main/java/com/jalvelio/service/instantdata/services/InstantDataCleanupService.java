/*
 * Deletes leftover instant data files from the shared program data folder during cleanup runs.
 * cleanup resolves the instant data folder and returns at once if it is missing. It then lists the
 * folder's direct entries and passes each one older than an hour to deleteFile, which logs its own
 * failure so one bad file does not stop the rest. A failure to list the folder is logged and ends
 * the run.
 */
package com.jalvelio.service.instantdata.services;

import com.jalvelio.cleanup.services.CleanupService;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.dto.tasks.BackupInfo;
import com.jalvelio.service.instantdata.InstantDataService;
import com.jalvelio.shared.startup.SharedProgramDataDirectoryLocation;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class InstantDataCleanupService implements CleanupService {
    private static final Logger LOGGER = LoggerFactory.getLogger(InstantDataCleanupService.class);

    private final SharedProgramDataDirectoryLocation sharedProgramDataDirectoryLocation;
    private final FileService fileService;
    private final StringResource strRes;

    @Autowired
    public InstantDataCleanupService(
            SharedProgramDataDirectoryLocation sharedProgramDataDirectoryLocation,
            FileService fileService,
            StringResource strRes) {
        this.sharedProgramDataDirectoryLocation = sharedProgramDataDirectoryLocation;
        this.fileService = fileService;
        this.strRes = strRes;
    }

    @Override
    public void cleanup(List<BackupInfo> backupInfos) {
        Path dir = sharedProgramDataDirectoryLocation.getSharedProgramDataDir().toPath()
                .resolve(InstantDataService.DATA_FOLDER_NAME);
        if (!fileService.exists(dir)) {
            return;
        }
        LOGGER.info(strRes.format("instantdata.cleanup"));
        // try-with-resources closes the directory stream, which Files.list needs in order to
        // release the handle; only direct entries are listed, not the contents of subfolders.
        try (Stream<Path> list = Files.list(dir)) {
            long now = System.currentTimeMillis();
            // This is 3,600,000 ms: a file modified 90 minutes ago (5,400,000 ms elapsed) is
            // deleted, while one modified 30 minutes ago is kept.
            long hour = 1000 * 60 * 60;
            list.filter(path -> now - path.toFile().lastModified() > hour).forEach(this::deleteFile);
        } catch (IOException ex) {
            LOGGER.error(strRes.getString("instantdata.cleanup.error.directory"), ex);
        }
    }

    private void deleteFile(Path path) {
        try {
            fileService.delete(path);
        } catch (IOException ex) {
            LOGGER.error(strRes.format("instantdata.cleanup.error.file", path), ex);
        }
    }
}
