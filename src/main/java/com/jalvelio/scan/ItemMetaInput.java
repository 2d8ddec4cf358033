/*
 * Closeable input reading an item's metadata, stub and hard-link information, without stream
 * reading.
 */
package com.jalvelio.scan;

import java.io.Closeable;

public interface ItemMetaInput extends StubInput, HardLinkInput, MetaInput, Closeable {
}
