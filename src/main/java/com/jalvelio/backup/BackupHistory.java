/*
 * Looks up past backups in a history directory and prepares the directories for a new disk backup.
 * getBackup scans the layouts under the history path for one matching the requested date and,
 * unless the type is SNAPSHOT or LOCAL, the account. It then delegates loading to BackupFinder
 * with the account's encryption key. nextBackup creates a fresh index directory, empties and
 * recreates the payload directory when the location factory supplies one, and wraps both in a
 * DiskBackupOutput. Payload clean-up deletes the tree bottom-up and turns any I/O failure except
 * interruption into a localized IOException.
 */
package com.jalvelio.backup;

import com.jalvelio.StoragePlatformBackupType;
import com.jalvelio.backup.layout.LayoutInfo;
import com.jalvelio.backup.layout.LayoutService;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.channel.Channel;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.disk.BackupOutput;
import com.jalvelio.disk.DiskBackupOutput;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.layout.Layout;
import com.jalvelio.security.SecureKey;
import com.jalvelio.settings.SettingStore;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileVisitResult;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileAttribute;
import java.text.MessageFormat;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackupHistory {
    private final Logger LOGGER = LoggerFactory.getLogger(BackupHistory.class);

    private final Path historyPath;
    private final BackupFinder backupFinder;
    private final StringResource strRes;
    private final LayoutService layoutService;
    private final FileService fileService;
    private final ObjectMapper objectMapper;

    public BackupHistory(final Path historyPath,
                         final BackupFinder backupFinder,
                         final StringResource strRes,
                         final LayoutService layoutService,
                         final FileService fileService,
                         final ObjectMapper objectMapper) {
        Preconditions.checkNotNull(strRes, "strRes");
        Preconditions.checkNotNull(layoutService, "layoutService");
        Preconditions.checkNotNull(fileService, "fileService");
        Preconditions.checkNotNull(objectMapper, "objectMapper");

        this.historyPath = historyPath;
        this.backupFinder = backupFinder;
        this.strRes = strRes;
        this.layoutService = layoutService;
        this.fileService = fileService;
        this.objectMapper = objectMapper;
    }

    public Optional<BackupInfo> getBackup(final AccountCredentials accountCredentials,
                                          final BackupDate backupDate,
                                          final StoragePlatformBackupType storagePlatformBackupType,
                                          final SettingStore settingStore) throws IOException {
        for (final LayoutInfo layoutInfo : layoutService.listLayouts(historyPath, strRes)) {
            final Layout layout = layoutInfo.getLayout();
            // SNAPSHOT and LOCAL backups match on date alone, while every other type also needs
            // the layout's account ID to equal the credentials' account ID. The first matching
            // layout returns, so later ones are never considered.
            if ((storagePlatformBackupType == StoragePlatformBackupType.SNAPSHOT ||
                    storagePlatformBackupType == StoragePlatformBackupType.LOCAL ||
                    accountCredentials.getAccountId().equals(layout.getAccountId())) &&
                    backupDate.getDateInSeconds() == layout.getBackupDateInSeconds()) {
                final Path backupPath = layoutInfo.getBackupPath();
                // The descriptor carries the absolute path, so BackupFinder's Paths.get lists
                // layouts from the same location regardless of the working directory.
                final String absoluteBackupPath = backupPath.toFile().getAbsolutePath();
                final BackupDescriptor backupDescriptor =
                        new BackupDescriptor(storagePlatformBackupType, absoluteBackupPath, layout.getBackupDateInSeconds());
                // The user key is decoded from the credentials' encryption key string; the
                // descriptor's date is the layout's, which equals the requested date here.
                final SecureKey userKey = SecureKey.fromString(accountCredentials.getEncryptionKey());
                // Returns BackupFinder's result directly, so an empty result from the finder does
                // not lead to trying another layout.
                return backupFinder.find(userKey, backupDescriptor, settingStore, accountCredentials);
            }
        }
        return Optional.empty();
    }

    public BackupOutput nextBackup(final UUID accountId,
                                   final BackupDate backupDate,
                                   final BackupLocationFactory backupLocationFactory,
                                   final IssueHandler issueHandler,
                                   final StorageSystem storageSystem) throws IOException {
        // The index directory must not exist beforehand and mkdirs must succeed; otherwise
        // Preconditions.checkState throws IllegalStateException with a localized message naming
        // the absolute path.
        final Path backupOutputPath = backupLocationFactory.getIndexDirectoryPath(accountId, backupDate);
        final File backupOutputFile = backupOutputPath.toFile();
        Preconditions.checkState(!backupOutputFile.exists(),
                strRes.format("backup.output.path.0.already.exists",
                        new Object[]{backupOutputFile.getAbsolutePath()}));
        Preconditions.checkState(backupOutputFile.mkdirs(),
                strRes.format("backup.output.path.0.failed.to.create",
                        new Object[]{backupOutputFile.getAbsolutePath()}));

        // The payload directory is optional; when present it is emptied and recreated before the
        // output is built, and it must then be a directory.
        final Optional<Channel> payloadDirectoryPath = backupLocationFactory.getPayloadDirectoryPath(accountId, backupDate);
        if (payloadDirectoryPath.isPresent()) {
            final Path backupPayloadOutput = payloadDirectoryPath.get().getLocation();

            preparePayloadOutput(backupPayloadOutput);
            Preconditions.checkState(backupPayloadOutput.toFile().isDirectory(),
                    strRes.format("backup.output.path.0.failed.to.create",
                            new Object[]{backupPayloadOutput.toAbsolutePath()}));
        }

        // Hands the index directory, the optional payload channel, the UTC date stamp from
        // asString and the location factory's failure token to DiskBackupOutput.
        return new DiskBackupOutput(backupOutputFile.toPath(),
                payloadDirectoryPath,
                backupDate.asString(),
                fileService,
                objectMapper,
                backupLocationFactory.getFailureToken(),
                storageSystem);
    }

    /**
     * Clearing runs first and deletes the payload directory itself, so the directory is recreated
     * afterwards.
     */
    private void preparePayloadOutput(final Path payloadDir) throws IOException {
        cleanPayloadOutput(payloadDir);

        // create the payload directory if it does not exist
        if (!this.fileService.isDirectory(payloadDir, new LinkOption[0])) {
            try {
                this.fileService.createDirectories(payloadDir, new FileAttribute[0]);
            } catch (IOException ex) {
                // Access denial gets its own localized message; the original exception is kept as
                // the cause.
                final String msg = getExceptionMessage(ex, payloadDir);
                final IOException exception = new IOException(msg, ex);
                exception.addSuppressed(ex);
                throw exception;
            }
        }
    }

    private String getExceptionMessage(final IOException ex, final Path payloadDir) {
        if (ex instanceof AccessDeniedException) {
            return MessageFormat.format(strRes.getString("could.not.create.output.dir.0.access.denied"),
                    payloadDir.toFile().getAbsolutePath());

        } else {
            return MessageFormat.format(strRes.getString("could.not.create.output.dir.0"),
                    payloadDir.toFile().getAbsolutePath());
        }
    }

    private void cleanPayloadOutput(final Path payloadDir) throws IOException {
        // A payload directory that is absent needs no cleaning, so the method returns without
        // action.
        if (fileService.isDirectory(payloadDir, new LinkOption[0])) {
            try {
                // Can throw InterruptedIOException if thread is interrupted while
                // walking/deleting in this method. This implies that we should abort the
                // current task.
                fileService.walkFileTree(payloadDir, new SimpleFileVisitor<Path>() {

                    @Override
                    public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs) throws IOException {
                        // Files are deleted as they are visited, before postVisitDirectory handles
                        // their parent directory.
                        fileService.delete(file);
                        return super.visitFile(file, attrs);
                    }

                    @Override
                    public FileVisitResult visitFileFailed(final Path file, final IOException exc) throws IOException {
                        // SimpleFileVisitor's default rethrows the exception, so an unreadable
                        // entry stops the walk and reaches the outer catch.
                        return super.visitFileFailed(file, exc);
                    }

                    @Override
                    public FileVisitResult postVisitDirectory(final Path dir, final IOException exc) throws IOException {
                        Objects.requireNonNull(dir);
                        // A failure inside the directory is rethrown before the delete, since the
                        // directory would not be empty. With no failure, the now-empty directory
                        // is removed, including payloadDir itself.
                        if (exc != null) {
                            throw exc;
                        }
                        fileService.delete(dir);
                        return FileVisitResult.CONTINUE;
                    }
                });
            } catch (final InterruptedIOException ex) {
                // InterruptedIOException is an IOException, so it is rethrown unchanged here;
                // otherwise the next catch would wrap it and hide the abort.
                throw ex;
            } catch (IOException ex) {
                // we should not continue in case we could not clear the payload folder.
                final String msg = MessageFormat.format(strRes.getString("could.not.clear.folder.0"),
                        payloadDir.toFile().getAbsolutePath());
                // Any other failure aborts preparation with a localized message naming the folder,
                // keeping the original exception as the cause.
                throw new IOException(msg, ex);
            }
        }
    }

}
