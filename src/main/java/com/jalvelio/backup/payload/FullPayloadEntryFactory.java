/*
 * Opens a full payload entry writer for the given item id.
 */
package com.jalvelio.backup.payload;

import java.io.IOException;

public interface FullPayloadEntryFactory {

    PatchPayloadEntryWriter startFullPayloadEntry(int currentItemId) throws IOException;
}
