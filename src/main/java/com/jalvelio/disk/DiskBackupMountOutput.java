/*
 * Adds payload files to the shared index and cache handling, placing them at the Channel's
 * location under the names "<id>.pi", "<id>.pc" and "<id>.missing", each followed by the suffix.
 * When the channel is critical, errors on opening reach the caller. Otherwise the opened channel
 * is wrapped so it reports failures to the shared FailureToken, and once that token has failed,
 * every later non-critical open returns an empty channel without touching the disk.
 * deleteEmptyOutput combines the explicit payload paths with the superclass name scan.
 */
package com.jalvelio.disk;

import com.jalvelio.common.FailureToken;
import com.jalvelio.common.channel.Channel;
import com.jalvelio.common.channel.EmptySeekableByteChannel;
import com.jalvelio.common.file.FileService;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.UUID;

/**
 * The <tt>BackupMountOutput</tt> implementation handling backup to the local disk.
 *
 */
class DiskBackupMountOutput extends AbstractBackupMountOutput {

    /**
     * The id is kept here as well because the superclass field is private and the payload file
     * names need it.
     */
    private final UUID id;
    private final Channel payloadOutputChannel;
    private final FileService fileService;
    /**
     * Appended to every payload file name; DiskBackupOutput passes an empty string, so the names
     * end in ".pi", ".pc" and ".missing".
     */
    private final String suffix;
    private final FailureToken failureToken;

    DiskBackupMountOutput(UUID id, Path indexOutputPath, Channel payloadOutputPath, FileService fileService, String suffix,
                          FailureToken failureToken) {
        super(id, indexOutputPath, fileService);
        this.id = id;
        this.payloadOutputChannel = payloadOutputPath;
        this.fileService = fileService;
        this.suffix = suffix;
        this.failureToken = failureToken;
    }

    @Override
    public Path getPayloadOutputPath() {
        return payloadOutputChannel.getLocation();
    }

    @Override
    public SeekableByteChannel openPayloadIndexOutput() throws IOException {
        Path path = getPayloadOutputPayloadIndexPath(payloadOutputChannel.getLocation());
        // Unlike the container and missing outputs, the payload index channel is also opened for
        // reading.
        OpenOption[] options = {StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.READ, StandardOpenOption.WRITE};
        if (payloadOutputChannel.isCritical()) {
            return fileService.newByteChannel(path, options);
        } else {
            return addNonCriticalChannels(path, options);
        }
    }

    @Override
    public SeekableByteChannel openPayloadContainerOutput() throws IOException {
        Path path = getPayloadOutputPayloadContainerPath(payloadOutputChannel.getLocation());
        OpenOption[] options = {StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE};
        if (payloadOutputChannel.isCritical()) {
            return fileService.newByteChannel(path, options);
        } else {
            return addNonCriticalChannels(path, options);
        }
    }

    @Override
    public SeekableByteChannel openPayloadMissingOutput() throws IOException {
        Path path = getPayloadOutputPayloadMissingPath(payloadOutputChannel.getLocation());
        OpenOption[] options = {StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE};
        if (payloadOutputChannel.isCritical()) {
            return fileService.newByteChannel(path, options);
        } else {
            return addNonCriticalChannels(path, options);
        }
    }

    @Override
    public void deleteEmptyOutput() throws IOException {
        // Lists the chunks file, which the name scan in deleteOutputs does not match, together
        // with the index, payload index and container copies at the payload location;
        // deleteOutputs then adds the index and cache files found in the index directory.
        List<Path> deleteList = Lists.newArrayList();
        deleteList.add(getIndexChunksPath());
        Path location = payloadOutputChannel.getLocation();
        deleteList.add(getPayloadOutputIndexPath(location));
        deleteList.add(getPayloadOutputPayloadIndexPath(location));
        deleteList.add(getPayloadOutputPayloadContainerPath(location));
        deleteOutputs(deleteList);
    }

    /**
     * Returns a real channel only while the token is not failed and the open succeeds; in every
     * other case it returns an EmptySeekableByteChannel, so callers always get a channel and never
     * an exception from opening.
     */
    private SeekableByteChannel addNonCriticalChannels(Path path, OpenOption... options) {
        if (!failureToken.isFailed()) {
            try {
                return new FallibleSeekableByteChannel(fileService.newByteChannel(path, options), failureToken);
            } catch (IOException ex) {
                // The error is recorded on the token instead of thrown, and control falls through
                // to the empty channel; because the token is shared, later non-critical opens also
                // skip the disk.
                failureToken.fail(ex);
            }
        }
        return new EmptySeekableByteChannel();
    }

    private Path getPayloadOutputIndexPath(Path payloadOutputPath) {
        // Same name pattern as the superclass getIndexPath, but resolved against the payload
        // location and using this output's fixed suffix.
        return payloadOutputPath.resolve(id.toString() + ".index" + suffix);
    }

    private Path getPayloadOutputPayloadIndexPath(Path payloadOutputPath) {
        return payloadOutputPath.resolve(id.toString() + ".pi" + suffix);
    }

    private Path getPayloadOutputPayloadMissingPath(Path payloadOutputPath) {
        return payloadOutputPath.resolve(id.toString() + ".missing" + suffix);
    }

    private Path getPayloadOutputPayloadContainerPath(Path payloadOutputPath) {
        return payloadOutputPath.resolve(id.toString() + ".pc" + suffix);
    }
}
