/*
 * Read-only view of one directory entry: its times, end-of-file and allocation sizes, attribute
 * mask, name, basic-information bytes and file id.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.extra.ExtraData;
import com.jalvelio.scan.FileId;

interface DirectoryInfo {
    long getCreationTime();

    long getLastWriteTime();

    long getLastAccessTime();

    long getChangeTime();

    long getEndOfFile();

    long getAllocationSize();

    int getFileAttributes();

    String getFileName();

    ExtraData getBasicInfo();

    FileId getFileId();
}
