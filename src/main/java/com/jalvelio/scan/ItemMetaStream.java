package com.jalvelio.scan;

import com.jalvelio.common.extra.ExtraData;
import com.jalvelio.common.extra.ExtraMap;

import java.io.IOException;

/**
 * Metadata {@link ItemStream}.
 *
 * This stream is purely used to return metadata within a stream of row information.
 */
public interface ItemMetaStream extends ItemStream {
	/**
	 * Adds this stream's metadata to the map and returns the result with its failure count.
	 */
	MetaResult applyTo(ExtraMap extra) throws IOException;

	/**
	 * Create a constant value in the extra map.
	 *
	 * @param key  Key name.
	 * @param data Data.
	 * @return Item meta stream that returns a constant value.
	 */
	static ItemMetaStream constant(String key, ExtraData data) {
		// Stream that always writes the same key and data and never fails.
		return new ItemMetaStream() {
			/** {@inheritDoc} */
			@Override
			public MetaResult applyTo(ExtraMap extra) {
				// The failure count is always 0, and the map returned is whatever extra.put
				// returns.
				return new MetaResult(extra.put(key, data), 0);
			}

			/** {@inheritDoc} */
			@Override
			public boolean isMeta() {
				return true;
			}

			/** {@inheritDoc} */
			@Override
			public boolean accept(ItemStreamBooleanVisitor visitor) throws IOException {
				return visitor.visit(this);
			}

			/** {@inheritDoc} */
			@Override
			public <T> T accept(ItemStreamObjectVisitor<T> visitor) throws IOException {
				return visitor.visit(this);
			}

			/** {@inheritDoc} */
			@Override
			public void close() {
			}
		};
	}
}
