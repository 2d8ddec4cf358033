/*
 * Turns the raw records from repeated directory queries on an open handle into scan entries, one
 * at a time. accept fills a fixed-size little-endian buffer. getDirectoryInfo cuts the next record
 * out of that buffer and parses it. getNext then drops the record or turns it into a ScanNode,
 * ScanNodeLink or ScanItem, opening a parser when the entry is a reparse point. hasNext and next
 * drive this loop through the shared fields next and canFindMore; next calls hasNext itself, so
 * either may be called first.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.Memory;
import com.jalvelio.common.extra.ExtraData;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.errors.win32.Win32Errors;
import com.jalvelio.errors.win32.Win32IOException;
import com.jalvelio.scan.ScanEntry;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.ScanNode;
import com.jalvelio.scan.ScanNodeLink;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.NoSuchElementException;

class Win32DirectoryStream {

    /**
     * Null serves both as getNext's "skip this record" result and as the empty state of next, so
     * skipped records and an empty slot go through the same loop in hasNext.
     */
    private static final ScanEntry GET_NEXT = null;

    private final Win32DiskApi diskApi;

    private final ResolveTreePathFunction resolveLogicalPathFunction;

    /**
     * Kept in read mode between calls: position is the start of the next unread record and limit
     * is the end of the bytes the last query returned.
     */
    private final ByteBuffer buffer;

    private final byte[] copyBuffer;

    private final BackupOperatorParserFactory parserFactory;

    private final boolean fileMarkedOfflineSkipped;

    private final String physicalPath;

    private final long handle;

    private final boolean useLegacyTraversal;

    /**
     * Entry fetched by hasNext but not yet handed out by next; GET_NEXT means no entry is held.
     */
    private ScanEntry next = null;

    /**
     * Turns false once a query reports no more files, which ends iteration in hasNext.
     */
    private boolean canFindMore = true;

    Win32DirectoryStream(
            Win32DiskApi diskApi,
            String physicalPath,
            ResolveTreePathFunction resolveLogicalPathFunction,
            long handle,
            int bufferSize,
            BackupOperatorParserFactory parserFactory,
            boolean fileMarkedOfflineSkipped,
            boolean useLegacyTraversal) {

        this.diskApi = diskApi;
        this.physicalPath = physicalPath;
        this.resolveLogicalPathFunction = resolveLogicalPathFunction;
        this.handle = handle;
        this.buffer = ByteBuffer.allocate(bufferSize);
        this.copyBuffer = Memory.newByteArray(bufferSize);
        this.parserFactory = parserFactory;
        this.fileMarkedOfflineSkipped = fileMarkedOfflineSkipped;
        this.useLegacyTraversal = useLegacyTraversal;
        this.buffer.order(ByteOrder.LITTLE_ENDIAN);
        // Flipping the new buffer leaves position and limit at zero, so the first getDirectoryInfo
        // call finds nothing remaining and triggers a query.
        this.buffer.flip();
    }

    private void refillBuffer() throws Win32IOException {

        if (buffer.position() != 0) { // compact: move remaining data to beginning of buffer

            if (buffer.remaining() > 0) {

                final int remaining = buffer.remaining();
                buffer.get(copyBuffer, 0, remaining);
                buffer.clear();
                buffer.put(copyBuffer, 0, remaining);
            }
        }

        // getDirectoryInfo clears the buffer before calling here, so this is the full capacity,
        // and the query may fill all of it.
        final int remaining = buffer.remaining();

        // The result is -1 when the directory has no more files; otherwise it is the number of
        // bytes written from index 0 of copyBuffer.
        final int bytesReturned = accept(copyBuffer, 0, remaining);

        if (bytesReturned >= 0) {
            canFindMore = true;
            buffer.put(copyBuffer, 0, bytesReturned);
        } else {
            canFindMore = false;
        }

        // Back to read mode with limit at the bytes just added; after a -1 result nothing was put,
        // so the buffer reads as empty.
        buffer.flip();
    }

    /**
     * Yields the next parsed record, or null once the directory is exhausted. A new query is made
     * only after every record of the previous batch has been consumed.
     */
    private DirectoryInfo getDirectoryInfo() throws Win32IOException {

        if (!buffer.hasRemaining()) {

            buffer.clear();
            refillBuffer();

            if (!canFindMore) {
                return null;
            }
        }

        // Each record begins with a 4-byte offset from its own start to the next record; the
        // offset is zero for the last record in the batch.
        final int nextEntryOffset = buffer.getInt();

        // Steps back so the copied record keeps its own offset field, which the parsers read as
        // part of the record.
        buffer.position(buffer.position() - 4);

        // Example: a record at position 0 holding offset 104 copies bytes 0 to 103 and leaves
        // position at 104; a zero offset takes everything up to limit, ending the batch.
        final int dataLen = (nextEntryOffset == 0) ? buffer.remaining() : nextEntryOffset;
        byte[] data = Memory.newByteArray(dataLen);

        buffer.get(data);

        return parseFileEntry(data, useLegacyTraversal);
    }

    /**
     * Returns null both when the directory is exhausted and, as GET_NEXT, for a record that must
     * not be reported; hasNext tells the two apart through canFindMore.
     */
    private ScanEntry getNext() throws IOException {

        final DirectoryInfo dataInfo = getDirectoryInfo();

        if (dataInfo == null) {
            return null;
        }

        final String fileName = dataInfo.getFileName();
        final TreePath logicalPath = resolveLogicalPathFunction.resolve(dataInfo.getFileName());
        // Joins without doubling the separator: "C:\data" with "a.txt" gives "C:\data\a.txt",
        // while "C:\" with "a.txt" gives "C:\a.txt".
        final String safePhysicalPath = physicalPath.endsWith(File.separator)
                ? physicalPath.concat(dataInfo.getFileName())
                : physicalPath.concat(File.separatorChar + dataInfo.getFileName());
        final FileAttributeSet fileAttributeSet = new FileAttributeSet(dataInfo.getFileAttributes());

        if (fileAttributeSet.isDirectory()) {
            if (".".equals(fileName)) {
                return GET_NEXT;
            } else if ("..".equals(fileName)) {
                return GET_NEXT;
            } else if (fileAttributeSet.isReparsePoint()) {

                // Try-with-resources closes the parser on every return path, before the entry is
                // handed out.
                try (BackupOperatorParserToIdentifyReparseNode parser =
                             parserFactory.createParserToIdentifyReparseNode(logicalPath, safePhysicalPath)) {

                    final FileAttributeTagInformation attributeTagInfo =
                            parser.readFileAttributeTagInfo();

                    final ReparseTag reparseTag = new ReparseTag(attributeTagInfo.getReparseTag());

                    if (parser.isReparsePointSkipped(reparseTag)) {
                        return GET_NEXT;
                    } else if (reparseTag.isLink()) {

                        // Only a link tag yields a ScanNodeLink, which carries the basic-info map;
                        // any other tag that is not skipped falls through to the plain ScanNode
                        // below.
                        return (ScanEntry) new ScanNodeLink(
                                logicalPath,
                                safePhysicalPath,
                                dataInfo.getChangeTime(),
                                dataInfo.getLastWriteTime(),
                                dataInfo.getLastAccessTime(),
                                createExtraMap(dataInfo)
                        );
                    }
                }
            }

            // Plain directories carry an empty extra map instead of the basic-info entry that
            // links and items get.
            return new ScanNode(
                    logicalPath,
                    safePhysicalPath,
                    dataInfo.getChangeTime(),
                    dataInfo.getLastWriteTime(),
                    dataInfo.getLastAccessTime(),
                    ExtraMap.empty()
            );

        } else {

            // Offline files are dropped only when the flag given at construction asks for it;
            // otherwise they are reported like any other file.
            if (fileAttributeSet.isOffline() && fileMarkedOfflineSkipped) {
                return GET_NEXT;
            }

            // Stays false for files that are not reparse points; reparse files use the
            // symbolic-link test, while directories use isLink.
            boolean link = false;

            if (fileAttributeSet.isReparsePoint()) {

                try (BackupOperatorParserToIdentifyReparseItem parser =
                             parserFactory.createParserToIdentifyReparseItem(logicalPath, safePhysicalPath)) {

                    final FileAttributeTagInformation attributeTagInfo =
                            parser.readFileAttributeTagInfo();

                    final ReparseTag reparseTag = new ReparseTag(attributeTagInfo.getReparseTag());

                    if (parser.isReparsePointSkipped(reparseTag)) {
                        return GET_NEXT;
                    }

                    link = reparseTag.isSymbolicLink();
                }
            }

            return new ScanItem(
                    dataInfo.getFileId(),
                    logicalPath,
                    safePhysicalPath,
                    dataInfo.getCreationTime(),
                    dataInfo.getChangeTime(),
                    dataInfo.getLastWriteTime(),
                    dataInfo.getLastAccessTime(),
                    dataInfo.getEndOfFile(),
                    dataInfo.getAllocationSize(),
                    link,
                    createExtraMap(dataInfo)
            );
        }
    }

    /**
     * The single "WIN32_FILE_BASIC_INFO" entry stored here is the one
     * Win32InputFactory.createInput later requires and decodes into file attributes.
     */
    private ExtraMap createExtraMap(DirectoryInfo dataInfo) {

        final ImmutableMap.Builder<String, ExtraData> builder = ImmutableMap.builder();

        builder.put("WIN32_FILE_BASIC_INFO", dataInfo.getBasicInfo());

        return ExtraMap.of(builder.build());
    }

    /**
     * The record layout chosen here must match the information class requested in accept; both
     * follow useLegacyTraversal, so they must change together.
     */
    private static DirectoryInfo parseFileEntry(byte[] data, boolean useLegacyTraversal) {

        final DirectoryInfo directoryInfo = useLegacyTraversal
                ? new FileDirectoryInfoData(data)
                : new FileIdFullDirInfoData(data);

        return directoryInfo;
    }

    private int accept(byte[] data, int offset, int length) throws Win32IOException {

        final int fileInformationClass = useLegacyTraversal
                ? NtFileInformationClass.FileDirectoryInformation.getValue()     // use "legacy" way to traverse directories
                : NtFileInformationClass.FileIdFullDirectoryInformation.getValue();

        final Win32IoStatusBlock result = diskApi.queryDirectoryFile(
                handle,
                fileInformationClass,
                data,
                offset,
                length
        );

        final NTSTATUS error = result.getStatus();

        if (error.isSuccess()) {

            Preconditions.checkState(
                    result.getInformation() >= 0,
                    "Negative number of bytes returned by 'NtQueryDirectoryFile'");

            return result.getInformation();

        } else if (error.isNoMoreFiles()) {

            return -1;
        }

        // Any status other than success or no-more-files ends this directory's scan with the
        // exception Win32Errors builds for physicalPath.
        throw Win32Errors.interpretIoError(
                "Could not fulfill 'NtQueryDirectoryFile' request",
                physicalPath,
                error);
    }

    /**
     * Several skipped records may be consumed in one call; repeated calls without next keep the
     * held entry and read nothing more.
     */
    public boolean hasNext() throws IOException {

        while (next == GET_NEXT && canFindMore) {
            next = getNext();
        }

        // The loop ends only with an entry held or with canFindMore false, so true here means next
        // is non-null.
        return canFindMore;
    }

    public ScanEntry next() throws IOException {

        if (!hasNext())
            throw new NoSuchElementException();

        final ScanEntry next = this.next;
        this.next = GET_NEXT;
        return next;
    }
}
