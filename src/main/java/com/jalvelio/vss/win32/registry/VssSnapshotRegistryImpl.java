package com.jalvelio.vss.win32.registry;

import com.jalvelio.common.config.ConfigPath;
import com.jalvelio.common.file.FileService;
import com.jalvelio.vss.snapshot.VssSnapshot;
import com.jalvelio.vss.snapshot.VssSnapshotRegistry;
import com.jalvelio.vss.snapshot.VssSnapshotRegistryEntry;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the persistent VSS snapshot sets created by backups in a JSON file of the config path
 * ({@link VssSnapshotRegistry#REGISTRY_NAME}), so a later cleanup can delete the sets that are no
 * longer needed. The file holds the list of entries; it is replaced as a whole on every change,
 * through a temporary file beside it, so a failed write leaves the previous list.
 */
public class VssSnapshotRegistryImpl implements VssSnapshotRegistry {
    private static final Logger LOGGER = LoggerFactory.getLogger(VssSnapshotRegistryImpl.class);
    /**
     * This keeps the element type, so Jackson reads the file as a list of entries rather than a
     * list of maps.
     */
    private static final TypeReference<List<VssSnapshotRegistryEntry>> ENTRIES_TYPE = new TypeReference<>() {
    };

    private final FileService fileService;
    private final ObjectMapper objectMapper;
    private final ConfigPath configPath;

    public VssSnapshotRegistryImpl(FileService fileService, ObjectMapper objectMapper, ConfigPath configPath) {
        // Null arguments fail here, not on the first read or write.
        this.fileService = Preconditions.checkNotNull(fileService, "fileService");
        this.objectMapper = Preconditions.checkNotNull(objectMapper, "objectMapper");
        this.configPath = Preconditions.checkNotNull(configPath, "configPath");
    }

    /**
     * Appends one entry: the set's id, the date of its backup (the string the clean-up compares with
     * the backups' dates) and each volume id with the id of its snapshot, in the order of the map.
     */
    @Override
    public synchronized void add(String backupDate, UUID snapshotSetId, Map<String, VssSnapshot> volumes) throws IOException {
        Preconditions.checkNotNull(backupDate, "backupDate");
        Preconditions.checkNotNull(snapshotSetId, "snapshotSetId");
        Preconditions.checkNotNull(volumes, "volumes");

        // The volume ids come from the map's keys. Each snapshot contributes only its id, as text.
        List<VssSnapshotRegistryEntry.Volume> entryVolumes = volumes.entrySet()
                .stream()
                .map(volume -> new VssSnapshotRegistryEntry.Volume(volume.getKey(), volume.getValue().getId().toString()))
                .collect(Collectors.toList());

        // The list is copied because getSnapshots can return the immutable empty list. The read
        // and the write run under this object's lock, so concurrent add calls on one instance keep
        // each other's entries.
        List<VssSnapshotRegistryEntry> entries = new ArrayList<>(getSnapshots());
        entries.add(new VssSnapshotRegistryEntry(snapshotSetId.toString(), backupDate, entryVolumes));
        write(entries);
        LOGGER.debug("Registered snapshot set {} with {} volumes", snapshotSetId, entryVolumes.size());
    }

    @Override
    public synchronized void set(List<VssSnapshotRegistryEntry> entries) throws IOException {
        Preconditions.checkNotNull(entries, "entries");
        // This replaces the whole list. An empty list writes an empty JSON array; it does not
        // remove the file.
        write(entries);
    }

    /**
     * An absent file is an empty registry.
     */
    @Override
    public synchronized List<VssSnapshotRegistryEntry> getSnapshots() throws IOException {
        Path path = registryPath();
        if (!fileService.exists(path)) {
            return Collections.emptyList();
        }
        List<VssSnapshotRegistryEntry> entries = objectMapper.readValue(fileService.readAllBytes(path), ENTRIES_TYPE);
        // A file holding JSON null reads as null and is treated as an empty registry.
        return entries == null ? Collections.emptyList() : entries;
    }

    private void write(List<VssSnapshotRegistryEntry> entries) throws IOException {
        Path path = registryPath();
        // The path is made absolute so a bare file name still has a parent. Null is left only for
        // a root.
        Path folder = path.toAbsolutePath().getParent();
        if (folder != null) {
            fileService.createDirectories(folder);
        }
        // The temporary file sits beside the target, for example name.json.tmp for name.json, so
        // the move stays in one folder.
        Path temporary = path.resolveSibling(path.getFileName() + ".tmp");
        fileService.write(temporary, objectMapper.writeValueAsBytes(entries));
        // The old file is replaced only after the new bytes are fully written.
        fileService.move(temporary, path, StandardCopyOption.REPLACE_EXISTING);
    }

    private Path registryPath() {
        return configPath.resolve(REGISTRY_NAME);
    }
}
