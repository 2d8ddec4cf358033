/*
 * Supplies a RangeList of missing entries; DISABLED builds a fresh RangeList with its no-argument
 * constructor on each call.
 */
package com.jalvelio.backup;

import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.common.RangeList;

import java.io.IOException;

public interface MissingEntriesSupplier {
    MissingEntriesSupplier DISABLED = RangeList::new;
    RangeList get() throws IOException, StoragePlatformException;
}
