/*
 * Callback that inspects a byte range of one item; EMPTY ignores it.
 */
package com.jalvelio.vss.scan;

public interface ItemCheck {

    ItemCheck EMPTY = (array, offset, length) -> {
    };

    void check(byte[] array, int offset, int length);
}
