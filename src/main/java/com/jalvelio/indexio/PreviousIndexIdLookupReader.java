package com.jalvelio.indexio;

import java.io.Closeable;
import java.io.IOException;

/**
 * Reads a lookup's header and maps an id to its previous id.
 */
public interface PreviousIndexIdLookupReader extends Closeable {
    PreviousIndexIdLookupHeader readHeader() throws IOException;
    int getPreviousId(int id) throws IOException;
}
