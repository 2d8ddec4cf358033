/*
 * Stands in for a meta stream that cannot be applied: it reports the stream as failed and leaves
 * the item's extra map untouched.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.disk.DiskStream;
import com.jalvelio.scan.ItemMetaStream;
import com.jalvelio.scan.ItemStreamBooleanVisitor;
import com.jalvelio.scan.ItemStreamObjectVisitor;
import com.jalvelio.scan.MetaResult;

import java.io.IOException;
import java.util.function.Consumer;

class Win32UnsupportedItemMetaStream extends Win32ItemStream implements ItemMetaStream {

    Win32UnsupportedItemMetaStream(Consumer<DiskStream> failureHandler, BackupOperatorStream stream) {
        super(failureHandler, stream);
    }

    @Override
    public boolean isMeta() {
        return true;
    }

    @Override
    public boolean accept(ItemStreamBooleanVisitor visitor) throws IOException {
        return visitor.visit(this);
    }

    @Override
    public <T> T accept(ItemStreamObjectVisitor<T> visitor) throws IOException {
        return visitor.visit(this);
    }

    @Override
    public MetaResult applyTo(ExtraMap extraMap) throws IOException {
        // The failure is reported before the result is built. The same map comes back unchanged
        // with a count of 1, whereas the tag stream in this package passes 0.
        this.streamFailed();

        return new MetaResult(extraMap, 1);
    }

    @Override
    public String toString() {
        return "Win32UnsupportedItemMetaStream{" + "stream=" + this.stream + '}';
    }

}
