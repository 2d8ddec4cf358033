/*
 * Declares a closeable input that reads meta results and scan entries from a container.
 */
package com.jalvelio.scan;

import java.io.Closeable;
import java.io.IOException;

public interface ContainerInput extends StreamInput, Closeable {
	MetaResult readMeta() throws IOException;

	ScanEntry readEntry() throws IOException;
}
