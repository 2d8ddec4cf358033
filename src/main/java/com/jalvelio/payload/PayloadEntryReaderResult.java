/*
 * Defines the common shape of every item that a payload read yields: a Type tag to switch on and
 * accept for visitor dispatch.
 */
package com.jalvelio.payload;

public interface PayloadEntryReaderResult {

    enum Type {
        ENTRY,
        HEARTBEAT,
        PADDING,
        THUMBPRINT,
        END_OF_ENTRIES, REFERENCE
    }

    Type getType();

    void accept(PayloadEntryReaderResultVisitor visitor);
}
