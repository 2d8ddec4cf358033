/*
 * Wraps a BackupOperatorParser so that sparse data streams read as one continuous stream. The
 * given parser is first wrapped in a PeekableBackupOperatorParser. Every method forwards to it
 * unchanged except newReadContext, which wraps the peekable read context in a
 * SparseBackupReadContext. That context lets each sparse stream look ahead at the streams after it
 * and merge the trailing sparse-block streams into itself.
 */
package com.jalvelio.disk.win32;

import java.io.IOException;
import java.util.Iterator;

class SparseBackupOperatorParser implements BackupOperatorParser {

    private final PeekableBackupOperatorParser parser;

    SparseBackupOperatorParser(BackupOperatorParser parser) {
        this.parser = new PeekableBackupOperatorParser(parser);
    }

    @Override
    public SafeFileHandle getHandle() {
        return parser.getHandle();
    }

    @Override
    public FileBasicInformation readFileBasicInfo() throws IOException {
        return parser.readFileBasicInfo();
    }

    @Override
    public FileAttributeTagInformation readFileAttributeTagInfo() throws IOException {
        return parser.readFileAttributeTagInfo();
    }

    @Override
    public boolean isReparsePointSkipped(ReparseTag reparseTag) {
        return parser.isReparsePointSkipped(reparseTag);
    }

    @Override
    public FileInternalInformation readFileInternalInfo() throws IOException {
        return parser.readFileInternalInfo();
    }

    @Override
    public FileStandardInformation readFileStandardInfo() throws IOException {
        return parser.readFileStandardInfo();
    }

    @Override
    public FileNameInformation readFileNameInfo() throws IOException {
        return parser.readFileNameInfo();
    }

    @Override
    public Iterator<FileStreamInformation> readFileStreamInfo() throws IOException {
        return parser.readFileStreamInfo();
    }

    /**
     * Each call yields a new context, built on a fresh context from the peekable parser.
     */
    @Override
    public SparseBackupReadContext newReadContext() {
        return new SparseBackupReadContext(parser.newReadContext());
    }

    @Override
    public void close() throws IOException {
        parser.close();
    }
}
