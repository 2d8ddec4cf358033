/*
 * Supplies a UnixItemMetaReader through create.
 */
package com.jalvelio.disk.unix;

public interface UnixItemMetaReaderFactory {
    UnixItemMetaReader create();
}
