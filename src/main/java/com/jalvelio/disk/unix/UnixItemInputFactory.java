/*
 * Creates the per-item input that UnixMountInput.openItem returns. UnixMountInputFactory defaults
 * this to the UnixItemInput constructor, and another implementation can be passed in to change how
 * items are read.
 */
package com.jalvelio.disk.unix;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.stream.DecoupledStreamProvider;
import com.jalvelio.disk.DiskItemInput;
import com.jalvelio.scan.ScanItem;

import java.util.List;

public interface UnixItemInputFactory {
    DiskItemInput create(
            ScanItem item, DecoupledStreamProvider decoupledStreamProvider,
            List<UnixItemMetaReader> itemMetaReaders,
            StringResource strRes
    );
}
