/*
 * Closeable input that reads a link's streams and metadata.
 */
package com.jalvelio.scan;

import java.io.Closeable;

public interface LinkInput extends StreamInput, MetaInput, Closeable {
}
