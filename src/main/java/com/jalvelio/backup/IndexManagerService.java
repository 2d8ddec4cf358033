package com.jalvelio.backup;

import com.jalvelio.cloud.StoragePlatformException;

import java.io.IOException;

public interface IndexManagerService {
    /**
     * Works on one mount point per call; its display path names it in the log.
     */
    void handleIndex(String mountPointDisplayPath) throws IOException, StoragePlatformException;
}
