/*
 * Mount output for online backups that keeps only the index output of AbstractBackupMountOutput.
 * Every payload channel is empty, and asking for a payload location throws.
 */
package com.jalvelio.disk;

import com.jalvelio.common.channel.EmptySeekableByteChannel;
import com.jalvelio.common.file.FileService;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

public class OnlineBackupMountOutput extends AbstractBackupMountOutput {

    OnlineBackupMountOutput(UUID id, Path indexOutputPath, FileService fileService) {
        super(id, indexOutputPath, fileService);
    }

    @Override
    public Path getPayloadOutputPath() {
        // There is no payload path here, so any call fails with IllegalStateException.
        throw new IllegalStateException("Online backups do not have a dump location");
    }

    @Override
    public SeekableByteChannel openPayloadIndexOutput() throws IOException {
        // Each payload open returns a new EmptySeekableByteChannel instead of a file channel.
        return new EmptySeekableByteChannel();
    }

    @Override
    public SeekableByteChannel openPayloadContainerOutput() throws IOException {
        return new EmptySeekableByteChannel();
    }

    @Override
    public SeekableByteChannel openPayloadMissingOutput() throws IOException {
        return new EmptySeekableByteChannel();
    }

    @Override
    public void deleteEmptyOutput() throws IOException {
        // Only the index chunks path is listed for deletion, because no payload files are opened
        // here.
        List<Path> deleteList = Lists.newArrayList();
        deleteList.add(getIndexChunksPath());
        deleteOutputs(deleteList);
    }
}
