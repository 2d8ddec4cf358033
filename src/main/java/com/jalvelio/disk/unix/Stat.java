/*
 * Describes the status of one physical path: change, modify and access times, size, owner and
 * group ids, mode, device numbers, link count and inode number, plus file-type tests. A Provider
 * produces one per path string and signals failure with IOException.
 */
package com.jalvelio.disk.unix;

import java.io.IOException;
import java.util.Optional;

public interface Stat {
    long getStatusChangeTime();
    long getLastModifiedTime();
    long getLastAccessedTime();
    long getSize();
    int getUid();
    int getGid();
    int getMode();

    DeviceNumber getDeviceNumber();
    Optional<DeviceNumber> getRDeviceNumber();

    long getLinkCount();
    long getInodeNumber();

    boolean isBlockDevice();
    boolean isCharacterDevice();
    boolean isFifo();
    boolean isRegularFile();
    boolean isDirectory();
    boolean isSymbolicLink();

    interface Provider {
        Stat stat(String physicalPath) throws IOException;
    }

    interface DeviceNumber {
        int getMajor();
        int getMinor();
    }
}
