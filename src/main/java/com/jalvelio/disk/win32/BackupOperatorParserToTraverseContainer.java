/*
 * Wraps an open backup-stream parser for a container so that it can be enumerated as well as read.
 * The parser is held together with the disk API, the parser factory, the tree path and two
 * traversal flags, and all of these are handed to a directory stream built over the parser's
 * handle. Basic-info reads, read contexts and close go straight to the parser.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.treepath.TreePath;

import java.io.IOException;

class BackupOperatorParserToTraverseContainer implements BackupOperatorParserToBackupStreams {
    /**
     * Equals 65534 bytes and is passed as the buffer size of every directory stream this class
     * creates.
     */
    private static final int DIRECTORY_BUFFER_SIZE = 64 * 1024 - 2;
    private final Win32DiskApi diskApi;
    private final BackupOperatorParser parser;
    private final BackupOperatorParserFactory parserFactory;
    private final TreePath path;
    private final boolean fileMarkedOfflineSkipped;
    private final boolean useLegacyTraversal;

    BackupOperatorParserToTraverseContainer(
            Win32DiskApi diskApi,
            BackupOperatorParser parser,
            BackupOperatorParserFactory parserFactory,
            TreePath path,
            boolean fileMarkedOfflineSkipped,
            boolean useLegacyTraversal
    ) {
        this.diskApi = diskApi;
        this.parser = parser;
        this.parserFactory = parserFactory;
        this.path = path;
        this.fileMarkedOfflineSkipped = fileMarkedOfflineSkipped;
        this.useLegacyTraversal = useLegacyTraversal;
    }

    /**
     * Each call builds a new stream over the same parser handle, and child tree paths are resolved
     * against this container's path.
     */
    Win32DirectoryStream newDirectoryStream() {
        SafeFileHandle handle = parser.getHandle();
        return new Win32DirectoryStream(
                diskApi,
                handle.getFileName(),
                new ResolveChildTreePathFunction(path),
                handle.getHandle(),
                DIRECTORY_BUFFER_SIZE,
                parserFactory,
                fileMarkedOfflineSkipped,
                useLegacyTraversal
        );
    }

    public FileBasicInformation readFileBasicInfo() throws IOException {
        return parser.readFileBasicInfo();
    }

    @Override
    public BackupReadContext newReadContext() {
        return parser.newReadContext();
    }

    @Override
    public void close() throws IOException {
        parser.close();
    }
}
