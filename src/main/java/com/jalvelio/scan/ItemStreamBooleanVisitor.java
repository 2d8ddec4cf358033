package com.jalvelio.scan;

import java.io.IOException;

/**
 * Visitor for a stream of data or meta information in an item.
 */
public interface ItemStreamBooleanVisitor {
	/**
	 * Visitor with one method for data streams and one for metadata streams.
	 */
	boolean visit(ItemDataStream dataStream) throws IOException;

	boolean visit(ItemMetaStream metaStream) throws IOException;
}
