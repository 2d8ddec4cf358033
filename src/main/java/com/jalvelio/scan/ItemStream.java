package com.jalvelio.scan;

import java.io.Closeable;
import java.io.IOException;

/**
 * A stream either containing meta-information (timestamps, security) or data.
 */
public interface ItemStream extends Closeable {
	/**
	 * True for a metadata stream and false for a data stream.
	 */
	boolean isMeta();

	boolean accept(ItemStreamBooleanVisitor visitor) throws IOException;

	<T> T accept(ItemStreamObjectVisitor<T> visitor) throws IOException;
}
