/*
 * Reads and writes a backup's metadata.json as JSON through the shared ObjectMapper and
 * FileService. The write methods build a transfer model with the mode and the threshold, create
 * the backup directory when it is missing, and overwrite any existing file. On the read side, the
 * find methods return empty when no regular file exists, while the get methods turn that case into
 * an IllegalStateException. A file that exists but cannot be read or parsed surfaces as
 * IOException.
 */
package com.jalvelio.backup;

import com.jalvelio.backup.layout.LayoutInfo;
import com.jalvelio.common.file.FileService;
import com.jalvelio.dto.backup.BackupMetadataTransferModel;
import com.jalvelio.dto.backup.BackupMode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackupMetadataService {

    private static final Logger LOGGER = LoggerFactory.getLogger(BackupMetadataService.class);

    /**
     * Stamped into every model that writeFull and writeIncremental write.
     */
    private static final int CURRENT_STORAGE_VERSION = 2;

    private FileService fileService;
    private ObjectMapper objectMapper;

    public BackupMetadataService(final FileService fileService, final ObjectMapper objectMapper) {
        this.fileService = fileService;
        this.objectMapper = objectMapper;
    }

    private void writeTransferModel(final Path backupPath, final BackupMode backupMode, final Optional<BackupDate> baseBackupDate, final long globalThreshold) throws IOException {
        final BackupMetadataTransferModel.Builder builder = new BackupMetadataTransferModel.Builder();
        builder.backupMode(backupMode);
        builder.version(CURRENT_STORAGE_VERSION);
        // Only incremental writes carry a base date, stored as the string form of BackupDate,
        // which BackupInfoFactory later uses as a sibling directory name.
        baseBackupDate.ifPresent(backupDate -> builder.baseBackupDate(backupDate.asString()));
        builder.globalThreshold(globalThreshold);

            writeMetaData(builder.build(), backupPath);

    }

    public void writeIncremental(final Path backupPath, final BackupDate baseBackupDate, final long globalThreshold) throws IOException {
        writeTransferModel(backupPath, BackupMode.INCREMENTAL, Optional.of(baseBackupDate), globalThreshold);
    }

    public void writeFull(final Path backupPath, final long globalThreshold) throws IOException {
        writeTransferModel(backupPath, BackupMode.FULL, Optional.empty(), globalThreshold);
    }

    public void writeStaleState(final BackupMetadataTransferModel backupMetadata, final Path backupPath) throws IOException {
        final BackupMetadataTransferModel.Builder builder = new BackupMetadataTransferModel.Builder(backupMetadata);
        // Copies the given model through its builder and sets only the stale flag before rewriting
        // the file.
        builder.stale(true);

        writeMetaData(builder.build(), backupPath);
    }

    private void writeMetaData(final BackupMetadataTransferModel backupMetadata, final Path backupPath) throws IOException {
        // Creates the backup directory on demand so that a first write into a new path does not
        // fail.
        if (!fileService.exists(backupPath)) {
            fileService.createDirectories(backupPath);
        }

        final Path metadataPath = backupPath.resolve("metadata.json");
        writeBackupMetadata(metadataPath, backupMetadata);
    }

    public BackupMetadata getBackupMetadata(final Path path) throws IOException {
        return new BackupMetadata(getTransferModel(path));
    }

    public Optional<BackupMetadata> findBackupMetadata(final Path path) throws IOException {
        return findTransferModel(path).map(BackupMetadata::new);
    }

    public BackupMetadataTransferModel getTransferModel(final Path path) throws IOException {
        // Reads the same file as findTransferModel, but a missing file becomes
        // IllegalStateException with the message "Backup metadata required".
        return readTransferModel(path.resolve("metadata.json"))
                .orElseThrow(() -> new IllegalStateException("Backup metadata required"));
    }

    public Optional<BackupMetadataTransferModel> findTransferModel(final Path path) throws IOException {
        return readTransferModel(path.resolve("metadata.json"));
    }

    public Optional<BackupMetadataTransferModel> readTransferModel(final LayoutInfo layoutInfo) throws IOException {
        return readTransferModel(getMetadataPath(layoutInfo));
    }

    /**
     * Anything that is not a regular file, including a missing path or a directory, yields empty
     * instead of an error.
     */
    private Optional<BackupMetadataTransferModel> readTransferModel(final Path metadataPath) throws IOException {
        if (!fileService.isRegularFile(metadataPath)) {
            LOGGER.debug("Failed to find backup metadata");
            return Optional.empty();
        }

        try {
            try (final InputStream inputStream = fileService.newInputStream(metadataPath, StandardOpenOption.READ)) {
                return Optional.of(objectMapper.readValue(inputStream, BackupMetadataTransferModel.class));
            }
        } catch (IOException ex) {
            LOGGER.debug("Failed to read backup metadata", ex);
            throw ex;
        }
    }

    private void writeBackupMetadata(final Path metadataPath, final BackupMetadataTransferModel backupMetadata) throws IOException {
        // CREATE with TRUNCATE_EXISTING replaces any earlier metadata instead of appending to it.
        try (final OutputStream outputStream = fileService.newOutputStream(metadataPath,
                                                                           StandardOpenOption.CREATE,
                                                                           StandardOpenOption.TRUNCATE_EXISTING,
                                                                           StandardOpenOption.WRITE)) {
            objectMapper.writeValue(outputStream, backupMetadata);
        }
    }

    private Path getMetadataPath(final LayoutInfo layoutInfo) {
        final Path layoutInfoPath = layoutInfo.getLayoutPath();
        // This lookup uses the layout file's directory: for a layout at dir/L it reads
        // dir/metadata.json.
        return layoutInfoPath.resolveSibling("metadata.json");
    }
}
