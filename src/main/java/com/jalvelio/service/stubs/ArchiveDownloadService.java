/*
 * Downloads one archive's metadata into a local history folder. It fetches and parses the layout,
 * resolves the backup key, sizes every mount index, downloads each index to its own file and then
 * stores the layout info. ArchiveDownloadContext makes all the remote calls. A single
 * SecurityService is opened for the whole run and closed when it ends. Checked I/O and storage
 * failures are rethrown as an unchecked private exception, so the method declares none.
 */
package com.jalvelio.service.stubs;

import com.jalvelio.backup.layout.LayoutInfo;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.ProgressCallback;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.format.BytesToSize;
import com.jalvelio.layout.Layout;
import com.jalvelio.layout.LayoutReader;
import com.jalvelio.layout.MountEntry;
import com.jalvelio.layout.OsDetailSupplier;
import com.jalvelio.security.SecureKey;
import com.jalvelio.security.SecurityService;
import com.jalvelio.security.SecurityServiceProvider;
import com.jalvelio.shared.progress.Progress;
import com.jalvelio.shared.progress.SpeedMessage;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class ArchiveDownloadService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ArchiveDownloadService.class);
    private final StringResource strRes;
    private final SecurityServiceProvider securityServiceProvider;
    private final FileService fileService;
    private final ObjectMapper objectMapper;
    private final SpeedMessage.Factory speedMessageFactory;
    private final OsDetailSupplier osDetailSupplier;

    @Autowired
    ArchiveDownloadService(StringResource strRes,
                           SecurityServiceProvider securityServiceProvider,
                           FileService fileService,
                           ObjectMapper objectMapper,
                           SpeedMessage.Factory speedMessageFactory,
                           OsDetailSupplier osDetailSupplier) {
        this.strRes = strRes;
        this.securityServiceProvider = securityServiceProvider;
        this.fileService = fileService;
        this.objectMapper = objectMapper;
        this.speedMessageFactory = speedMessageFactory;
        this.osDetailSupplier = osDetailSupplier;
    }

    ArchiveInfo download(AccountCredentials credentials, Path historyPath,
                         ArchiveDownloadContext context, final Progress progress) {

        ArchiveDate archiveDate = context.getArchiveDate();
        // Files go under historyPath/<account id>/<archive date string>, and the layout is saved
        // as <date string>.layout inside that folder.
        Path layoutDir = historyPath.resolve(credentials.getAccountId().toString()).resolve(archiveDate.asString());
        Path layoutFile = layoutDir.resolve(archiveDate.asString() + ".layout");

        try (SecurityService security = securityServiceProvider.create()) {
            LOGGER.info(strRes.format("requesting.archive.info"));
            byte[] data = context.getLayout();
            Layout layout = new LayoutReader(
                    osDetailSupplier,
                    objectMapper,
                    data)
                    .read();
            LayoutInfo layoutInfo = new LayoutInfo(fileService, objectMapper, layoutDir, layoutFile, layout);
            // The account's encryption key is tried first; only if it yields no backup key is the
            // transport key fetched from the storage platform. orElseGet takes a supplier that
            // cannot throw checked exceptions, so getKeyFromStoragePlatform wraps its own
            // failures.
            SecureKey archiveKey = layoutInfo
                    .getBackupKey(security, SecureKey.fromString(credentials.getEncryptionKey()))
                    .orElseGet(() -> getKeyFromStoragePlatform(layoutInfo, context, security));
            LOGGER.info(strRes.format("creating.archive.directory"));
            // This step runs only after the key is resolved, so a failed layout read or key lookup
            // never reaches it.
            fileService.createDirectories(layoutDir);
            ImmutableList<MountEntry> mounts = layoutInfo.getMounts(security, archiveKey);
            long totalSize = 0L;

            // Sizes are gathered for every mount before any download so the progress total is
            // known up front; for mounts of 100 and 300 bytes the progress is reset to 400.
            for (MountEntry mountEntry : mounts) {
                LOGGER.info(strRes.format(
                        "requesting.index.size.for.mount.0",
                        mountEntry.getPath().getDisplayPath(File.separator)));
                long size = context.getIndexSize(mountEntry.getIndexId());
                LOGGER.info(strRes.format(
                        "index.size.for.mount.0.is.1",
                        mountEntry.getPath().getDisplayPath(File.separator),
                        BytesToSize.format(size)
                ));

                totalSize += size;
            }
            LOGGER.info(strRes.format("total.size.of.archive.indexes.is.0", BytesToSize.format(totalSize)));
            progress.reset(totalSize);
            progress.setMessageSource(speedMessageFactory.received(progress));

            for (MountEntry mountEntry : mounts) {
                LOGGER.info(strRes.format("retrieving.index.for.mount.0",
                        mountEntry.getPath().getDisplayPath(File.separator)));
                Path indexFile = layoutDir.resolve(mountEntry.getIndexId() + ".index");
                // Existing index files are truncated, so a repeated download overwrites rather
                // than appends. The channel closes after each index even if the download throws.
                try (SeekableByteChannel indexChannel = Files.newByteChannel(indexFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
                    context.downloadIndex(mountEntry.getIndexId(), ProgressCallback.progressOnly(progress::update), indexChannel);
                }
            }

            LOGGER.info(strRes.format("saving.archive.info"));
            // Runs only after every index has been written, so a failure midway skips storing the
            // layout info.
            layoutInfo.store();
            return ArchiveInfo.create(archiveKey, layoutInfo, mounts);
        } catch (IOException | StoragePlatformException e) {
            // An IllegalStateException from an unusable key is not caught here and propagates as
            // is.
            throw new ArchiveDownloadFailedException(e);
        }
    }

    private SecureKey getKeyFromStoragePlatform(
            LayoutInfo layoutInfo,
            ArchiveDownloadContext context,
            SecurityService security) {
        try {
            SecureKey transportKey = context.getTransportKey();
            Optional<SecureKey> keyOptional = layoutInfo
                    .getBackupKey(security, transportKey);
            // Neither key unlocked the backup key, so the run stops; this unchecked exception
            // passes through download without being wrapped.
            return keyOptional.orElseThrow(() -> new IllegalStateException("incorrect encryption key"));
        } catch (IOException | StoragePlatformException e) {
            throw new ArchiveDownloadFailedException(e);
        }
    }

    /**
     * Private, so callers outside this class can only catch it as a RuntimeException; the original
     * exception remains available as its cause.
     */
    private static class ArchiveDownloadFailedException extends RuntimeException {

        ArchiveDownloadFailedException(Throwable cause) {
            super(cause);
        }

    }
}
