package com.jalvelio.vss.snapshot;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public interface VssSnapshotRegistry extends VssSnapshotRegistryReader {
    /**
     * File name under which the registry is stored.
     */
    String REGISTRY_NAME = "VssSnapshotRegistryModel.json";

    /**
     * Add a registry entry
     *
     * The participating volumes are passed as map with:<br />
     * * keys: the volume id strings<br />
     * * values: the {@link VssSnapshot} instances
     */
    void add(String backupDate, UUID snapshotSetId, Map<String, VssSnapshot> volumes) throws IOException;

    /**
     * Takes the complete list of entries to hold, as opposed to add, which appends one entry.
     */
    void set(List<VssSnapshotRegistryEntry> entries) throws IOException;
}
