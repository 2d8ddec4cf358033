/*
 * Visitor returning a value of type T for either a data stream or a meta stream.
 */
package com.jalvelio.scan;

import java.io.IOException;

/**
 * See {@link ItemStreamBooleanVisitor}.
 */
public interface ItemStreamObjectVisitor<T> {
	T visit(ItemDataStream dataStream) throws IOException;

	T visit(ItemMetaStream metaStream) throws IOException;
}
