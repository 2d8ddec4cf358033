/*
 * Receives the header, each node with its position and id, node listing starts, and the footer
 * together with the extra map cache.
 */
package com.jalvelio.indexio;

import com.jalvelio.index.IndexNodeCommonEntry;

import java.io.IOException;

public interface IndexCallback {
    void header(IndexHeader header) throws IOException;
    void node(long position, IndexNodeCommonEntry node, int nodeId) throws IOException;
    void nodeListingStart(long position) throws IOException;
    void footer(long position, IndexFooter footer, ExtraMapCache extraMapCache) throws IOException;
}
