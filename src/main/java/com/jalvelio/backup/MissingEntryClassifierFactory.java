/*
 * Supplies a payload missing-entry classifier; getting it may fail with I/O or storage platform
 * errors.
 */
package com.jalvelio.backup;

import com.jalvelio.cloud.StoragePlatformException;

import java.io.IOException;

public interface MissingEntryClassifierFactory {
    PayloadMissingEntryClassifier getMissingEntryClassifier() throws IOException, StoragePlatformException;
}
