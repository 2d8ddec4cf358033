package com.jalvelio.service.network;

import com.jalvelio.common.file.FileService;
import com.jalvelio.common.treepath.NetworkPath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.dto.networks.NetworkModel;
import com.jalvelio.dto.networks.NetworkServerModel;
import com.jalvelio.dto.networks.NetworkShareModel;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and writes the NetworkModel JSON file. A version 1 file lists the shares as plain UNC
 * volumes; loading it turns each volume into a server and share entry with fresh ids and writes the
 * converted model back, so the ids stay the same on later loads.
 */
public class NetworkModelIO {

    private static final Logger LOGGER = LoggerFactory.getLogger(NetworkModelIO.class);

    private static final int CURRENT_VERSION = 2;

    private final FileService fileService;
    private final ObjectMapper objectMapper;
    private final Supplier<Path> modelPathSupplier;
    private final TreePathFactory treePathFactory;

    public NetworkModelIO(FileService fileService, ObjectMapper objectMapper, Supplier<Path> modelPathSupplier,
                          TreePathFactory treePathFactory) {
        this.fileService = Preconditions.checkNotNull(fileService, "fileService");
        this.objectMapper = Preconditions.checkNotNull(objectMapper, "objectMapper");
        this.modelPathSupplier = Preconditions.checkNotNull(modelPathSupplier, "modelPathSupplier");
        this.treePathFactory = Preconditions.checkNotNull(treePathFactory, "treePathFactory");
    }

    /**
     * Returns the stored model, or an empty model with a mutable server set when no file exists.
     */
    public NetworkModel load() throws IOException {
        Path path = modelPathSupplier.get();
        if (!fileService.exists(path)) {
            return new NetworkModel(Sets.newHashSet());
        }
        NetworkModel model = objectMapper.readValue(fileService.readAllBytes(path), NetworkModel.class);
        // Only an older file that still lists volumes is migrated. An older file with no volumes
        // is returned with its old version, so this check runs again on every load.
        if (model.getVersion() < CURRENT_VERSION && !model.getVolumes().isEmpty()) {
            NetworkModel migrated = migrate(model);
            LOGGER.info("Migrated {} network volumes to network model version {}", model.getVolumes().size(),
                    CURRENT_VERSION);
            // The migrated model is saved before it is returned so its random ids are kept;
            // without this, each load would create new ids for the same shares.
            save(migrated);
            return migrated;
        }
        // The servers are copied into a new hash set, so callers always get a mutable server set,
        // as they do in the no-file case.
        return new NetworkModel(model.getVersion(), model.getVolumes(), Sets.newHashSet(model.getServers()));
    }

    /**
     * Replaces the stored file with the given model.
     */
    public void save(NetworkModel model) throws IOException {
        Preconditions.checkNotNull(model, "model");
        Path path = modelPathSupplier.get();
        Path parent = path.getParent();
        // getParent is null for a bare file name, and then there is no directory to create.
        if (parent != null) {
            fileService.createDirectories(parent);
        }
        fileService.write(path, toBytes(model));
    }

    /**
     * Deletes the stored model, so the next load gives an empty one.
     */
    public void reset() throws IOException {
        fileService.deleteIfExists(modelPathSupplier.get());
    }

    public byte[] toBytes(NetworkModel model) throws IOException {
        return objectMapper.writeValueAsBytes(model);
    }

    /**
     * Groups the legacy volumes by server. Names are stored in lower case, as the feature service
     * compares them in lower case; volumes that are not UNC shares are logged and dropped.
     */
    private NetworkModel migrate(NetworkModel legacy) {
        Map<String, Set<NetworkShareModel>> sharesByServer = Maps.newLinkedHashMap();
        for (String volume : legacy.getVolumes()) {
            if (volume == null || !NetworkPath.isNetworkShare(volume)) {
                LOGGER.warn("Skipping legacy network volume that is not a network share: {}", volume);
                continue;
            }
            NetworkPath networkPath = NetworkPath.toNetworkSharePath(treePathFactory, volume);
            String serverName = networkPath.getServerName().toLowerCase(Locale.ROOT);
            String shareName = networkPath.getShareName().toLowerCase(Locale.ROOT);
            Set<NetworkShareModel> shares = sharesByServer.computeIfAbsent(serverName, name -> Sets.newHashSet());
            // Duplicates are matched by name, not by set membership, because each new share gets a
            // fresh random id. For example, volumes naming the same server and share in different
            // case give one share.
            boolean known = shares.stream().anyMatch(share -> share.getName().equals(shareName));
            if (!known) {
                shares.add(new NetworkShareModel(UUID.randomUUID(), false, false, shareName, false));
            }
        }
        // Servers already in the legacy model are kept. A migrated server with the same name is
        // added beside them, not merged into them.
        Set<NetworkServerModel> servers = Sets.newHashSet(legacy.getServers());
        sharesByServer.forEach((serverName, shares) ->
                servers.add(new NetworkServerModel(UUID.randomUUID(), serverName, shares)));
        return new NetworkModel(servers);
    }
}
