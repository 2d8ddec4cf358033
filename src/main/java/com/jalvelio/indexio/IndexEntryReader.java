/*
 * Reads one index entry at a time from an underlying source.
 */
package com.jalvelio.indexio;

import com.jalvelio.index.IndexEntry;

import java.io.IOException;

public interface IndexEntryReader {
    IndexEntry readEntry() throws IOException;
}
