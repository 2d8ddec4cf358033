/*
 * Kinds of scan entry, each with an int value; cache iteration emits the types in ascending value
 * order.
 */
package com.jalvelio.disk.cache;

public enum ScanEntryType {
    NODE_LISTING_START(0),
    ERROR(1),
    ITEM(2),
    NODE_LINK(3),
    NODE(4),
    NODE_LISTING_END(5),
    NODE_END(6);

    private final int value;

    ScanEntryType(int value) {
        this.value = value;
    }
    public int getValue() {
        return value;
    }
}
