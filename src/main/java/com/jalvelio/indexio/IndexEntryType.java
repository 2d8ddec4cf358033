/*
 * Kinds of index entries, each with a fixed one-byte id from 0 to 6.
 */
package com.jalvelio.indexio;

enum IndexEntryType {
    NODE((byte)0), NODE_LISTING_START((byte)1),
    NODE_LISTING_END((byte)2), NODE_END((byte)3),
    ITEM((byte)4), LINK((byte)5), END_OF_ENTRIES((byte)6);

    private final byte id;

    IndexEntryType(byte id) {
        this.id = id;
    }

    byte getId() {
        return id;
    }
}
