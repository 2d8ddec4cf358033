/*
 * Sink for a whole index: a header, node, item, link and node listing marker entries, an
 * end-of-entries mark and a footer. As a Closeable it is closed when done, and every write may
 * throw IOException.
 */
package com.jalvelio.indexio;

import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.index.IndexLinkCommonEntry;
import com.jalvelio.index.IndexNodeCommonEntry;
import com.jalvelio.index.IndexNodeListingStartMarkerEntry;

import java.io.Closeable;
import java.io.IOException;

public interface IndexOutput extends Closeable {
    void writeHeader(IndexHeader header) throws IOException;
    boolean isEmpty();
    void writeNode(IndexNodeCommonEntry node) throws IOException;
    void writeItem(IndexItemCommonEntry item) throws IOException;
    void writeLink(IndexLinkCommonEntry link) throws IOException;
    void writeNodeListingStart(IndexNodeListingStartMarkerEntry marker) throws IOException;
    void writeNodeListingEnd() throws IOException;
    void writeNodeEnd() throws IOException;
    void writeEndOfEntries() throws IOException;
    void writeFooter(IndexFooter footer) throws IOException;
    @Override
    void close() throws IOException;
}
