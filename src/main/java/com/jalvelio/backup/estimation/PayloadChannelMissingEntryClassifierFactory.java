/*
 * Creates the classifier for missing payload entries; creation may fail with I/O or storage
 * platform errors.
 */
package com.jalvelio.backup.estimation;

import com.jalvelio.backup.PayloadMissingEntryClassifier;
import com.jalvelio.cloud.StoragePlatformException;

import java.io.IOException;

public interface PayloadChannelMissingEntryClassifierFactory {
    PayloadMissingEntryClassifier create() throws IOException, StoragePlatformException;
}
