package com.jalvelio.indexio;

import com.jalvelio.index.IndexNodeCommonEntry;

import java.io.IOException;

/**
 * Receives the index parts in stream order: header, node listing starts and nodes, then the footer
 * with the cache used for extra maps.
 */
public interface IndexCallback {
    void header(IndexHeader header) throws IOException;
    void node(long nodeListingOffset, IndexNodeCommonEntry node, int depth) throws IOException;
    void nodeListingStart(long offset) throws IOException;
    void footer(long nodeListingOffset, IndexFooter footer, ExtraMapCache extraMapCache) throws IOException;
}
