/*
 * Yields payload results through readEntry and is Closeable for use in try-with-resources.
 */
package com.jalvelio.payload;

import java.io.Closeable;
import java.io.IOException;

public interface PayloadReadEntry extends Closeable {

    PayloadEntryReaderResult readEntry() throws IOException;
}
