/*
 * Main-data stream of an item backed by a BackupOperatorStream; isMeta returns false, and accept
 * dispatches to the visitor overload for this type.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.disk.DiskStream;
import com.jalvelio.scan.ItemDataStream;
import com.jalvelio.scan.ItemStreamBooleanVisitor;
import com.jalvelio.scan.ItemStreamObjectVisitor;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.function.Consumer;

class Win32ItemDataStream extends Win32ItemStream implements ItemDataStream {

    Win32ItemDataStream(Consumer<DiskStream> failureHandler, BackupOperatorStream stream) {

        super(failureHandler, stream);
    }

    @Override
    public int read(ByteBuffer buffer) throws IOException {

        // Reads into the backing array from index 0, ignoring the buffer's position and limit and
        // leaving them unchanged, so callers must use the returned count. Direct or read-only
        // buffers have no accessible array and throw.
        return read(buffer.array());
    }

    @Override
    public int skip(int n) throws IOException {

        return super.skip(n);
    }

    @Override
    public boolean supportsSkipping() {

        return super.supportsSkipping();
    }

    @Override
    public boolean isMeta() {
        return false;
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
    public String toString() {
        return "Win32ItemDataStream{" +
                "stream=" + stream +
                '}';
    }
}
