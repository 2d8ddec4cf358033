/*
 * Runs an update as two queued tasks that hand off to each other. The task from
 * queueCheckAndDownload calls download, and only if that returns a file does it call queueInstall,
 * which queues a second task running install on that file. Any exception from download fails the
 * first task, so no install is queued. Both tasks are queued through updateCheckService, which
 * also resolves the account and lists the newer updates. The download task's status holds a single
 * TaskProgress that download fills with a message, a maximum and a position as bytes arrive.
 */
package com.jalvelio.service.update;

import com.jalvelio.cleanup.services.DataFolderUpdaterCleanupService;
import com.jalvelio.cloud.DownloadStreamSource;
import com.jalvelio.cloud.Downloader;
import com.jalvelio.cloud.UpdateList;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.log.LogLineType;
import com.jalvelio.common.shell.Shell;
import com.jalvelio.common.shell.ShellFactory;
import com.jalvelio.dto.tasks.GenericServiceTaskSuccess;
import com.jalvelio.dto.tasks.TaskProgress;
import com.jalvelio.dto.tasks.TaskStatusCompoundProgress;
import com.jalvelio.dto.tasks.TaskStatusGenericProgress;
import com.jalvelio.service.account.AccountSettingsManager;
import com.jalvelio.service.account.BackupAccountResolver;
import com.jalvelio.service.locations.DataLocation;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.UpdateRequiredDiskspaceSetting;
import com.sun.jna.Platform;
import com.talrotro.archiving.MsiexecToolFactory;

import java.io.OutputStream;
import java.nio.file.Path;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Help → update's download and install: "CheckAndDownloadUpdateTask" checks the free space of the
 * data location against {@link UpdateRequiredDiskspaceSetting}, downloads the newest update the
 * platform offers into its "update" folder and then queues "UpdateInstallTask", which hands the
 * file to the system's installer (msiexec on Windows; elsewhere the file is run).
 */
@Service
public class UpdateInstallService {

    private static final Logger LOGGER = LoggerFactory.getLogger(UpdateInstallService.class);
    static final String DOWNLOAD_TASK_NAME = "CheckAndDownloadUpdateTask";
    static final String INSTALL_TASK_NAME = "UpdateInstallTask";
    /**
     * The disk-space setting is read in megabytes and multiplied by this. For example, a setting
     * of 200 requires 209,715,200 bytes. The product 1,048,576 fits in an int, so the
     * multiplication does not overflow.
     */
    private static final long MEGABYTE = 1024 * 1024;

    private final UpdateCheckService updateCheckService;
    private final AccountSettingsManager accountSettingsManager;
    private final UpdateRequiredDiskspaceSetting requiredDiskspaceSetting;
    private final DataLocation dataLocation;
    private final FileService fileService;
    private final MsiexecToolFactory msiexecToolFactory;
    private final ShellFactory shellFactory;
    private final StringResource strRes;

    @Autowired
    public UpdateInstallService(UpdateCheckService updateCheckService, AccountSettingsManager accountSettingsManager,
            UpdateRequiredDiskspaceSetting requiredDiskspaceSetting, DataLocation dataLocation, FileService fileService,
            MsiexecToolFactory msiexecToolFactory, ShellFactory shellFactory, StringResource strRes) {
        this.updateCheckService = updateCheckService;
        this.accountSettingsManager = accountSettingsManager;
        this.requiredDiskspaceSetting = requiredDiskspaceSetting;
        this.dataLocation = dataLocation;
        this.fileService = fileService;
        this.msiexecToolFactory = msiexecToolFactory;
        this.shellFactory = shellFactory;
        this.strRes = strRes;
    }

    /**
     * @return the task id, "CheckAndDownloadUpdateTask-" and a unique part
     */
    public String queueCheckAndDownload() {
        // The token is shared by the task's registration and the download inside the task body, so
        // cancelling the task stops the copy.
        CancellationToken cancellationToken = new CancellationToken();
        TaskProgress progress = new TaskProgress();
        TaskStatusCompoundProgress status = new TaskStatusCompoundProgress();
        // The same TaskProgress object is set as both the overall and the sub progress, so both
        // show the one download.
        status.setAllProgress(progress);
        status.setSubProgress(progress);
        return updateCheckService.queue(DOWNLOAD_TASK_NAME, "Update download", cancellationToken, status, () -> {
            queueInstall(download(cancellationToken, progress));
            return new GenericServiceTaskSuccess();
        });
    }

    /**
     * The status message is set before queueing, so the file name shows while the install task
     * waits. The task id returned by queue is not used.
     */
    private void queueInstall(Path file) {
        CancellationToken cancellationToken = new CancellationToken();
        TaskStatusGenericProgress status = new TaskStatusGenericProgress();
        status.setProgressMessage(strRes.format("update.installing.0", file));
        updateCheckService.queue(INSTALL_TASK_NAME, "Update install", cancellationToken, status, () -> {
            install(file, cancellationToken);
            return new GenericServiceTaskSuccess();
        });
    }

    private Path download(CancellationToken cancellationToken, TaskProgress progress) throws Exception {
        SettingStore settingStore = accountSettingsManager.getSettingStore();
        // The update folder is created under the data location before its free space is measured,
        // so the measurement never hits a missing path.
        Path folder = fileService.createDirectories(
                dataLocation.resolvePath(settingStore).resolve(DataFolderUpdaterCleanupService.FOLDER_NAME));
        long required = requiredDiskspaceSetting.getValue(settingStore) * MEGABYTE;
        // The check runs before the account is resolved or anything is downloaded, so a full disk
        // fails fast.
        long free = fileService.getFreeSpace(folder.toString());
        if (free < required) {
            // The figures are divided back into megabytes with integer division, which rounds
            // down. For example, 157,286,399 free bytes is reported as 149.
            throw new IllegalStateException(strRes.format("update.not.enough.disk.space.0.1.2", folder,
                    required / MEGABYTE, free / MEGABYTE));
        }
        BackupAccountResolver.Result account = updateCheckService.resolve(cancellationToken);
        List<UpdateList.Update> newer = updateCheckService.newer(account);
        if (newer.isEmpty()) {
            throw new IllegalStateException(strRes.getString("update.no.newer.version"));
        }
        // The last entry of the list is the one downloaded. With a single newer update, that
        // update is used.
        UpdateList.Update update = newer.get(newer.size() - 1);
        progress.setMessage(strRes.format("update.downloading.0", update));
        DownloadStreamSource source = account.getStorageServer().getDownloadManager().download(update.getUrl());
        // The file takes the name the download source gives, inside the update folder.
        Path file = folder.resolve(source.getFileName());
        // try-with-resources closes the stream whether the copy ends, fails or is cancelled.
        try (OutputStream outputStream = fileService.newOutputStream(file)) {
            new Downloader.Builder()
                    .source(source)
                    .outputStream(outputStream)
                    .cancellationToken(cancellationToken)
                    .progress(new Downloader.Progress() {
                        @Override
                        public void total(long bytes) {
                            progress.setMaximum(bytes);
                        }

                        @Override
                        public void copied(int bytes) {
                            // Each copied chunk is added to the running position. For example,
                            // three chunks of 8192 bytes advance it by 24,576.
                            progress.setPosition(progress.getPosition() + bytes);
                        }
                    })
                    .build()
                    .download();
        }
        LOGGER.info(strRes.format("update.downloaded.0.to.1", update, file));
        return file;
    }

    private void install(Path file, CancellationToken cancellationToken) throws Exception {
        LOGGER.info(strRes.format("update.installing.0", file));
        // Windows and the other platforms take separate paths. The early return below keeps
        // Windows from also reaching the shell.
        if (Platform.isWindows()) {
            // A false result from the msiexec tool becomes an exception, which fails the install
            // task.
            if (!msiexecToolFactory.create().install(file, cancellationToken, LogLineType.ERROR)) {
                throw new IllegalStateException(strRes.format("update.install.of.0.failed", file));
            }
            return;
        }
        // The flag is set so the shell can run the file directly as a command. The boolean result
        // of setExecutable is ignored.
        file.toFile().setExecutable(true);
        try (Shell shell = shellFactory.createShell(strRes.getString("update.install.log.prefix"))) {
            // The command is just the file path, with no arguments. The supplier builds the issue
            // that is reported if the token cancels the process.
            int exitCode = shell.shellProcess(new String[]{file.toString()}, cancellationToken,
                    () -> Issue.error("update.install.of.0.cancelled", file.toString()));
            // Only an exit code of 0 counts as success. Any other code throws with the file and
            // the code.
            if (exitCode != 0) {
                throw new IllegalStateException(strRes.format("shell.command.0.exited.with.exit.code.1", file, exitCode));
            }
        }
    }
}
