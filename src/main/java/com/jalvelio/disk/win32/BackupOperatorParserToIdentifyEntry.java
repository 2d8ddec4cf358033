/*
 * Read-only view for classifying an entry: the information read from the open handle, the
 * reparse-tag exclusion check, and close to release the handle.
 */
package com.jalvelio.disk.win32;

import java.io.Closeable;
import java.io.IOException;

interface BackupOperatorParserToIdentifyEntry extends Closeable {

    FileBasicInformation readFileBasicInfo() throws IOException;

    FileAttributeTagInformation readFileAttributeTagInfo() throws IOException;

    boolean isReparsePointSkipped(ReparseTag reparseTag);

    FileStandardInformation readFileStandardInfo() throws IOException;

    FileNameInformation readFileNameInfo() throws IOException;

    FileInternalInformation readFileInternalInfo() throws IOException;
}
