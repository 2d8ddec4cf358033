package com.jalvelio.scan;

import java.io.IOException;

/**
 * Source of metadata for an entry.
 */
public interface MetaInput {
	/**
	 * Read meta information.
	 *
	 * @return Metadata results.
	 * @throws IOException If an I/O error occurred while reading information.
	 */
	MetaResult readMeta() throws IOException;
}
