/*
 * Represents a stream that acts only as a marker. Applying it to an item's extra map records the
 * key with an empty byte value and never reads the stream's content.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.extra.ExtraData;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.disk.DiskStream;
import com.jalvelio.scan.ItemMetaStream;
import com.jalvelio.scan.ItemStreamBooleanVisitor;
import com.jalvelio.scan.ItemStreamObjectVisitor;
import com.jalvelio.scan.MetaResult;

import java.io.IOException;
import java.util.function.Consumer;

public class Win32TagAlternateDataStream extends Win32ItemStream implements ItemMetaStream {

    private final String key;

    Win32TagAlternateDataStream(Consumer<DiskStream> failureHandler, String key, DiskStream stream) {
        super(failureHandler, stream);
        this.key = key;
    }

    @Override
    public boolean isMeta() {
        return true;
    }

    @Override
    public MetaResult applyTo(ExtraMap extraMap) throws IOException {
        // The new map comes from put with an empty array, so the tag's presence is the whole
        // payload; the count passed to MetaResult is 0.
        return new MetaResult(extraMap.put(this.key, ExtraData.of(new byte[0])), 0);
    }

    @Override
    public boolean accept(ItemStreamBooleanVisitor visitor) throws IOException {
        // Double dispatch: passing this to visit lets the visitor pick its overload for this type.
        return visitor.visit(this);
    }

    @Override
    public <T> T accept(ItemStreamObjectVisitor<T> visitor) throws IOException {
        return visitor.visit(this);
    }

    @Override
    public String toString() {
        return "Win32TagAlternateDataStream{key='" + this.key + "'" + "stream=" + this.stream + '}';
    }
}
