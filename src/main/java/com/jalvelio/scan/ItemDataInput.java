/*
 * Combines stream, meta, stub and hard-link reading into one closeable input for item data.
 */
package com.jalvelio.scan;

import java.io.Closeable;

public interface ItemDataInput extends StreamInput, MetaInput, StubInput, HardLinkInput, Closeable {
}
