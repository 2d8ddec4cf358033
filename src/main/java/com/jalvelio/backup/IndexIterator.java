/*
 * Adapts a sequential index reader into a Guava iterator of index entries, reading one entry per
 * step and applying the optional rewrite function to each. A null reader, or a null entry from the
 * reader, ends the iteration. Read failures surface as an unchecked RuntimeIndexReadException,
 * because Iterator methods cannot throw IOException.
 */
package com.jalvelio.backup;

import com.jalvelio.index.IndexEntry;
import com.jalvelio.index.IndexEntryIterator;
import com.jalvelio.index.IndexHeaderUtil;
import com.jalvelio.indexio.IndexSequentialReader;
import com.google.common.base.Function;
import com.google.common.collect.AbstractIterator;

import java.io.IOException;
import java.util.Optional;

public class IndexIterator extends AbstractIterator<IndexEntry> implements IndexEntryIterator {
	private final IndexSequentialReader indexReader;
	private final Optional<Function<IndexEntry, IndexEntry>> transform;

	public IndexIterator(IndexSequentialReader indexReader, Optional<Function<IndexEntry, IndexEntry>> transform) {
		this.indexReader = indexReader;
		this.transform = transform;
	}

	@Override
	protected IndexEntry computeNext() {
		try {
		    // Checked on each step, so an iterator built without a reader is simply empty.
		    if (indexReader == null) {
		        return endOfData();
		    }
			IndexEntry entry = indexReader.readEntry();
			if (entry == null) {
				return endOfData();
			}

			if (!transform.isPresent()) {
				return entry;
			} else {
				return transform.get().apply(entry);
			}
		} catch (IOException e) {
			throw new RuntimeIndexReadException(e);
		}
	}

	@Override
	public int getIndexLastModifiedResolution() {
		return IndexHeaderUtil.getIndexLastModifiedResolution(indexReader);
	}
}
