/*
 * Supplies the writer for an entry encoded as a patch against the given basis thumbprint.
 */
package com.jalvelio.backup.payload;

import com.jalvelio.common.Thumbprint;

import java.io.IOException;

public interface PatchPayloadEntryFactory {
  public abstract PatchPayloadEntryWriter startPatchPayloadEntry(int entryId, Thumbprint basisThumbprint)
      throws IOException;
}
