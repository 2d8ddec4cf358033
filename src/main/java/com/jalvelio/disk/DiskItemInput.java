/*
 * Per-item input for plain files: it offers no stub, hard link or meta, and gives out one data
 * stream opened from the item's physical path and passed through the decoupled stream provider.
 */
package com.jalvelio.disk;

import com.jalvelio.common.stream.DecoupledStreamProvider;
import com.jalvelio.scan.HardLink;
import com.jalvelio.scan.ItemInput;
import com.jalvelio.scan.ItemStream;
import com.jalvelio.scan.MetaResult;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.Stub;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

/**
 * The <tt>ItemInput</tt> implementation reading item payload from the local disk.
 *
 */
public class DiskItemInput implements ItemInput {

    protected final ScanItem item;
    private final DecoupledStreamProvider decoupledStreamProvider;
    /**
     * Makes readStream give out a stream only once; every later call returns an empty Optional.
     */
    private boolean dataRead;

    public DiskItemInput(ScanItem item, DecoupledStreamProvider decoupledStreamProvider) {
        this.item = item;
        this.decoupledStreamProvider = decoupledStreamProvider;
    }

    @Override
    public Optional<? extends Stub> getStub() {
        return Optional.empty();
    }

    @Override
    public Optional<HardLink> readHardLink() {
        return Optional.empty();
    }

    @Override
    public MetaResult readMeta() throws IOException {
        return MetaResult.EMPTY;
    }

    @Override
    public Optional<ItemStream> readStream() throws IOException {
        if (dataRead) {
            return Optional.empty();
        }
        // The flag is set before the file is opened, so if opening throws, later calls still
        // return empty rather than retrying.
        dataRead = true;
        FileInputStream fileInputStream = new FileInputStream(item.getPhysicalPath());
        // The item's size is passed with the file stream so the provider can choose how to wrap
        // it.
        InputStream inputStream = decoupledStreamProvider.getStream(item.getSize(), fileInputStream);
        return Optional.of(new DiskItemDataStream(inputStream));
    }

    /**
     * The stream is owned by the returned DiskItemDataStream and is closed through it, not here.
     */
    @Override
    public void close() throws IOException {
        // do nothing
    }
}
