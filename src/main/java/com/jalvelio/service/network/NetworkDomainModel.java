/*
 * Turns a network model's servers and their shares into share paths. registerNetworkVolumes adds
 * one network volume per share to a storage system and copies that share's offline-skip and
 * legacy-traversal flags onto it. getVolumes lists share path names built through NetworkPath,
 * using the tree path factory's case sensitivity.
 */
package com.jalvelio.service.network;

import com.jalvelio.common.treepath.NetworkPath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.disk.NetworkVolume;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.dto.networks.NetworkModel;
import com.jalvelio.dto.networks.NetworkServerModel;
import com.jalvelio.dto.networks.NetworkShareModel;
import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.List;
import java.util.Set;

class NetworkDomainModel {

    private final NetworkModel model;
	private TreePathFactory treePathFactory;

    NetworkDomainModel(TreePathFactory treePathFactory, NetworkModel model) {
		this.treePathFactory = treePathFactory;
        this.model = model;
    }

    /**
     * Visits each share of each server. A server with no shares adds nothing, and the order
     * follows the model's sets.
     */
    public void registerNetworkVolumes(final StorageSystem discService) {
		Set<NetworkServerModel> servers = model.getServers();
        for (NetworkServerModel serverModel : servers) {
            Set<NetworkShareModel> shares = serverModel.getShares();
            for (NetworkShareModel shareModel : shares) {

                String networkPath = getNetworkPath(serverModel, shareModel);
                NetworkVolume volume = discService.addNetworkVolume(networkPath);
                volume.setFilesMarkedOfflineSkipped(shareModel.isFilesMarkedOfflineSkipped());
                volume.setUseLegacyTraversal(shareModel.isUseLegacyTraversal());
            }
        }
    }

    /**
     * Builds a new list on every call. It is empty when the model has no servers or no shares.
     */
    public List<String> getVolumes() {
        List<String> volumes = Lists.newArrayList();
        Set<NetworkServerModel> servers = model.getServers();
        servers.forEach(server -> {
            server.getShares().forEach(share -> {
                // Case sensitivity is read from the factory at call time, so the same names can
                // produce differently normalised paths under different factories.
                volumes.add(NetworkPath.toNetworkSharePath(server.getName(), share.getName(),
                        treePathFactory.isCaseSensitive()).getName());
            });
        });
        return volumes;

    }

    // Builds a UNC path of the form \\server\share
    private String getNetworkPath(NetworkServerModel serverModel, NetworkShareModel shareModel) {
        // The four-backslash Java literal yields two backslashes, so server fs01 and share data
        // give \\fs01\data.
        return MessageFormat.format("\\\\{0}\\{1}", serverModel.getName(), shareModel.getName());
    }
}
