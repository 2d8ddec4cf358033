/*
 * Result that wraps the reader for one payload entry, giving its holder access to that entry's
 * header and chunks through a visitor or getReader.
 */
package com.jalvelio.payload;

import static com.google.common.base.Preconditions.checkNotNull;

public class EntryResult implements PayloadEntryReaderResult {

    private final PayloadEntryReader reader;

    public EntryResult(PayloadEntryReader reader) {
        // Rejecting null here means getReader never returns null.
        checkNotNull(reader, "reader");
        this.reader = reader;
    }

    @Override
    public Type getType() {
        return Type.ENTRY;
    }

    public PayloadEntryReader getReader() {
        return reader;
    }

    @Override
    public void accept(PayloadEntryReaderResultVisitor visitor) {
        visitor.visit(this);
    }

}
