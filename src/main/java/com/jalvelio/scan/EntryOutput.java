package com.jalvelio.scan;

import java.io.IOException;

/**
 * Output of one scanned entry, whether an item or a link.
 */
public interface EntryOutput {
	/**
	 * Write the "meta" information for this entry.
	 *
	 * @throws IOException if an IOException occurs.
	 */
	void writeMeta() throws IOException;
}
