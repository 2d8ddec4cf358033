/*
 * Serves one mounted Unix filesystem to the scan. openItem hands each item to the
 * UnixItemInputFactory together with the shared stream provider, meta readers and strings, so
 * every item gets its own input. Stubbing is not supported: getStub reports unsupported, stub and
 * openItemRehydrationInput throw UnsupportedOperationException, and isItemRehydrated returns false
 * for every item.
 */
package com.jalvelio.disk.unix;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.Thumbprint;
import com.jalvelio.common.stream.DecoupledStreamProvider;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.disk.DiskMountInput;
import com.jalvelio.scan.ItemInput;
import com.jalvelio.scan.ItemRehydrationInput;
import com.jalvelio.scan.MountInput;
import com.jalvelio.scan.ScanItem;
import com.google.common.base.Joiner;

import java.io.File;
import java.util.List;
import java.util.UUID;

public class UnixMountInput extends DiskMountInput {
    private final List<UnixItemMetaReader> itemMetaReaders;
    private final UnixItemInputFactory unixItemInputFactory;
    private final StringResource strRes;

    UnixMountInput(
            DecoupledStreamProvider decoupledStreamProvider,
            List<UnixItemMetaReader> itemMetaReaders,
            UnixItemInputFactory unixItemInputFactory,
            StringResource strRes
    ) {
        super(decoupledStreamProvider);
        this.itemMetaReaders = itemMetaReaders;
        this.unixItemInputFactory = unixItemInputFactory;
        this.strRes = strRes;
    }

    @Override
    public ItemInput openItem(ScanItem item) {
        // The check skips building the joined path string when debug logging is off.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Opening file input for {} from {}",
                    item.getPath().getFullPath(Joiner.on(File.separatorChar)), item.getPhysicalPath());
        }
        return unixItemInputFactory.create(item, decoupledStreamProvider, itemMetaReaders, strRes);
    }

    @Override
    public MountInput.StubResult getStub(ScanItem item) {
        return MountInput.StubResult.unsupported();
    }

    @Override
    public long stub(TreePath logicalPath, TreePath physicalPath, UUID accountId, long lastModified, Thumbprint thumbprint) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ItemRehydrationInput openItemRehydrationInput(TreePath logicalPath, TreePath physicalPath) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isItemRehydrated(TreePath logicalPath, TreePath physicalPath) {
        // stub not supported, so always false
        return false;
    }
}
