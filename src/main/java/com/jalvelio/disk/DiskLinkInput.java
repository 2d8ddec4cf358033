package com.jalvelio.disk;

import com.jalvelio.scan.ItemStream;
import com.jalvelio.scan.LinkInput;
import com.jalvelio.scan.MetaResult;

import java.io.IOException;
import java.util.Optional;

/**
 * The <tt>LinkInput</tt> implementation for links on the local disk, providing neither stream nor meta.
 *
 */
public class DiskLinkInput implements LinkInput {

    @Override
    public Optional<ItemStream> readStream() {
        return Optional.empty();
    }

    @Override
    public MetaResult readMeta() {
        return MetaResult.EMPTY;
    }

    @Override
    public void close() throws IOException {
        // do nothing
    }
}
