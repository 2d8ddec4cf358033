/*
 * Presents a backup-ready parser from the factory together with the meta streams and optional stub
 * found while probing the reparse point. Information queries pass straight to the parser.
 * newReadContext wraps each parser context in InstantDataStubBackupReadContext with the chosen
 * stream selector, and close closes the parser, which this object owns once the factory returns
 * it.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.scan.ItemMetaStream;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

class BackupOperatorParserToBackupItem implements BackupOperatorParserToBackupStreams {

    private final BackupOperatorParser parser;
    private final Win32ItemStubInput.StreamSelector stubStreamSelector;
    private final Optional<InstantDataStubInfo> stubInfo;
    /**
     * The factory passes an ImmutableList here, so the iterator from getMetaStreamIterator cannot
     * remove entries.
     */
    private final List<ItemMetaStream> itemMetaStreams;

    BackupOperatorParserToBackupItem(
            BackupOperatorParser parser,
            Win32ItemStubInput.StreamSelector stubStreamSelector,
            Optional<InstantDataStubInfo> stubInfo,
            List<ItemMetaStream> itemMetaStreams) {

        this.parser = parser;
        this.stubStreamSelector = stubStreamSelector;
        this.stubInfo = stubInfo;
        this.itemMetaStreams = itemMetaStreams;
    }

    FileInternalInformation readFileInternalInfo() throws IOException {

        return parser.readFileInternalInfo();
    }

    FileStandardInformation readFileStandardInfo() throws IOException {

        return parser.readFileStandardInfo();
    }

    Optional<InstantDataStubInfo> getStubInfo() {
        return stubInfo;
    }

    Iterator<ItemMetaStream> getMetaStreamIterator() {
        return itemMetaStreams.iterator();
    }

    @Override
    public BackupReadContext newReadContext() {

        return new InstantDataStubBackupReadContext(
                parser.newReadContext(),
                stubStreamSelector);
    }

    @Override
    public void close() throws IOException {

        parser.close();
    }
}
