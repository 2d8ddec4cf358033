package com.jalvelio.backup;

import com.jalvelio.cloud.StoragePlatformException;

import java.io.IOException;

public interface IndexManagerService {
    /**
     * Works on one mount id per call.
     */
    void handleIndex(String mountId) throws IOException, StoragePlatformException;
}
