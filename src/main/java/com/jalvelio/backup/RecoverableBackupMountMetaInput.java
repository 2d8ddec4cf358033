/*
 * Delegates index channel opening and path connection to the local backup mount input, and adds
 * recovery for a missing cache file. When opening the cache fails with NoSuchFileException and
 * retrieval is enabled, it publishes an activity on the accumulator, downloads the cache for the
 * backup date and mount id into a temporary file, moves a non-empty result onto the cache path,
 * clears the activity and opens the cache again. Download and move failures are only logged, so
 * the second open can still throw NoSuchFileException to the caller. When retrieval is disabled
 * the original exception is rethrown after an info log.
 */
package com.jalvelio.backup;

import com.jalvelio.backup.statistics.BackupAccumulator;
import com.jalvelio.cloud.ProgressCallback;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.disk.BackupMountMetaInput;
import com.jalvelio.dto.tasks.ActivityInfo;
import com.jalvelio.scan.MountInput;
import com.google.common.base.Joiner;

import java.io.File;
import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements previous backup cache retrieval.
 */
class RecoverableBackupMountMetaInput implements BackupMountMetaInput {
    private static final Logger LOGGER = LoggerFactory.getLogger(RecoverableBackupMountMetaInput.class);
    private final TreePath mountPoint;
    private final BackupMountId backupMountId;
    private final BackupContext backupContext;
    private final LocalBackupMountInput input;
    private final FileService fileService;
    private final StringResource strRes;
    private final BackupAccumulator accumulator;
    private final boolean cacheRetrievalEnabled;

    RecoverableBackupMountMetaInput(TreePath mountPoint, BackupMountId backupMountId, LocalBackupMountInput input,
            BackupContext backupContext, FileService fileService, StringResource strRes, BackupAccumulator accumulator,
            boolean cacheRetrievalEnabled) {
        this.mountPoint = mountPoint;
        this.backupMountId = backupMountId;
        this.backupContext = backupContext;
        this.input = input;
        this.fileService = fileService;
        this.strRes = strRes;
        this.accumulator = accumulator;
        this.cacheRetrievalEnabled = cacheRetrievalEnabled;
    }

    public boolean exists() {
        return input.exists();
    }

    @Override
    public SeekableByteChannel openIndexChannel() throws IOException {
        return input.openIndexChannel();
    }

    @Override
    public SeekableByteChannel openIndexChunksChannel() throws IOException {
        return input.openIndexChunksChannel();
    }

    public SeekableByteChannel openIndexRandomAccessInfoChannel() throws IOException {
        return input.openIndexRandomAccessInfoChannel();
    }

    public SeekableByteChannel openIndexRandomAccessIndexChannel() throws IOException {
        return input.openIndexRandomAccessIndexChannel();
    }

    @Override
    public void connectPath(MountInput.ConnectionManager connectionManager) {
        connectionManager.connect(input.getBackupPath());
    }

    @Override
    public SeekableByteChannel openCacheChannel() throws IOException {
        try {
            return input.openCacheChannel();
        } catch (NoSuchFileException ex) {
            // Only the missing-file case is handled here; any other IOException from the first
            // open propagates unchanged.
            if (cacheRetrievalEnabled) {
                try {
                    ActivityInfo activityInfo = new ActivityInfo();
                    activityInfo
                            .setMessage(strRes.format("backup.progress.cache.download.0", mountPoint.getFullPath(Joiner.on(File.separatorChar))));
                    // Position and total start at zero; the progress callback below is built on
                    // this same ActivityInfo instance that the accumulator holds.
                    activityInfo.setPosition(0L);
                    activityInfo.setTotal(0L);

                    accumulator.setActivityInfo(activityInfo);

                    recoverCacheFromSP(new ActivityProgressCallback(activityInfo));
                } finally {
                    // Runs even when recovery throws an unchecked exception, so the download
                    // message is never left on the accumulator after this method exits.
                    accumulator.setActivityInfo(null);
                }

                // This second open is not guarded: if the download or the move failed, or the
                // download was empty, the cache path is still missing and this throws to the
                // caller.
                return input.openCacheChannel();
            } else {
                LOGGER.info(strRes.format("backup.cache.retrieval.skipped.for.index.0.1", mountPoint.getFullPath(Joiner.on(File.separatorChar)),
                        backupMountId.getMountId().toString()));
                throw ex;
            }
        }
    }

    private void recoverCacheFromSP(ProgressCallback progressCallback) {
        LOGGER.info(strRes.format("retrieving.backup.cache.for.index.0.1", mountPoint.getFullPath(Joiner.on(File.separatorChar)),
                backupMountId.getMountId().toString()));
        // Tracks only whether the download succeeded; when false, the size check below is
        // short-circuited and the move is skipped.
        boolean success = true;
        Path temporaryCachePath = input.getTemporaryCachePath();

        // Try-with-resources closes the temporary channel before the size check and move, so the
        // downloaded data is fully written before the file is moved.
        try (SeekableByteChannel channel = openCacheChannelForWriting(temporaryCachePath)) {
            BackupDownloadContext backupDownloadContext = backupContext.getBackupDownloadContext(backupMountId.getBackupDate());
            backupDownloadContext.downloadCache(backupMountId.getMountId(), progressCallback, channel);
        } catch (IOException | StoragePlatformException ex) {
            success = false;
            LOGGER.warn(strRes.format("could.not.retrieve.backup.cache.for.index.0.1", mountPoint.getFullPath(Joiner.on(File.separatorChar)),
                    backupMountId.getMountId().toString()), ex);
        }

        try {
            // A zero-length temporary file counts as a failure: the cache path is left untouched
            // and the empty-cache warning is logged, which also happens after a failed download.
            // ATOMIC_MOVE means the cache path holds either the old state or the complete new
            // file; if the move is not possible, the IOException is caught and only logged.
            if (success && fileService.size(temporaryCachePath) != 0) {
                fileService.move(temporaryCachePath, input.getCachePath(),
                        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } else {
                LOGGER.warn(strRes.format("empty.backup.cache.retrieved.for.index.0.1", mountPoint.getFullPath(Joiner.on(File.separatorChar)),
                        backupMountId.getMountId().toString()));
            }
        } catch (IOException ex) {
            LOGGER.warn(strRes.format("could.not.save.backup.cache.for.index.0.1", mountPoint.getFullPath(Joiner.on(File.separatorChar)),
                    backupMountId.getMountId().toString()), ex);
        }
    }

    /**
     * TRUNCATE_EXISTING discards leftovers of an earlier attempt at the same temporary path, so
     * the size check measures only this download.
     */
    private SeekableByteChannel openCacheChannelForWriting(Path temporaryCachePath) throws IOException {
        return fileService.newByteChannel(temporaryCachePath, StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                StandardOpenOption.TRUNCATE_EXISTING);
    }
}
