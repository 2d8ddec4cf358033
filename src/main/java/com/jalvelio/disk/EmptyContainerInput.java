/*
 * Container input with no content: no entry (null), no stream, empty metadata, and a close that
 * does nothing.
 */
package com.jalvelio.disk;

import com.jalvelio.scan.ContainerInput;
import com.jalvelio.scan.ItemStream;
import com.jalvelio.scan.MetaResult;
import com.jalvelio.scan.ScanEntry;

import java.util.Optional;

public enum EmptyContainerInput implements ContainerInput {
    INSTANCE;

    @Override
    public ScanEntry readEntry() {
        return null;
    }

    public Optional<ItemStream> readStream() {
        return Optional.empty();
    }

    @Override
    public MetaResult readMeta() {
        return MetaResult.EMPTY;
    }

    @Override
    public void close() {
        
    }
    
}
