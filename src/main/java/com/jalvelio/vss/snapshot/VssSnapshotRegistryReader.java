/*
 * Supplies the stored snapshot registry entries; reading may throw IOException.
 */
package com.jalvelio.vss.snapshot;

import java.io.IOException;
import java.util.List;

public interface VssSnapshotRegistryReader {

    List<VssSnapshotRegistryEntry> getSnapshots() throws IOException;
}
