/*
 * Wraps the sparse directory parser from the factory for traversal: basic info and backup streams
 * come from the parser, and newDirectoryStream builds a directory listing over the same open
 * handle. The listing receives the factory and the offline and legacy-traversal settings, and
 * resolves each child path against this directory's TreePath. The parser owns the handle, and
 * close releases it.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.treepath.TreePath;

import java.io.IOException;

class BackupOperatorParserToTraverseContainer implements BackupOperatorParserToBackupStreams {

    /**
     * 64 * 1024 = 65536 bytes of listing buffer are requested for each directory stream.
     */
    private static final int DIRECTORY_BUFFER_SIZE = 64 * 1024;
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
            boolean useLegacyTraversal) {

        this.diskApi = diskApi;
        this.parser = parser;
        this.parserFactory = parserFactory;
        this.path = path;
        this.fileMarkedOfflineSkipped = fileMarkedOfflineSkipped;
        this.useLegacyTraversal = useLegacyTraversal;
    }

    Win32DirectoryStream newDirectoryStream() {

        // The raw handle is lent, not transferred: parser still owns it and releases it in close.
        SafeFileHandle handle = parser.getHandle();
        return new Win32DirectoryStream(diskApi,
                handle.getFileName(),
                new ResolveChildTreePathFunction(path),
                handle.getHandle(), DIRECTORY_BUFFER_SIZE,
                parserFactory,
                fileMarkedOfflineSkipped,
                useLegacyTraversal);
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
