/*
 * Serves the network backup set under "networks". The selection handling comes from
 * SelectableFeatureController. This class supplies it the network selectable-feature service of
 * the backup set and NetworkFeatureService as the mutable feature service. Reads, file listings
 * and share edits pass straight to NetworkFeatureService. getShare rewrites a stored share's
 * location into this controller's own PUT route, so the UI can send the edited share back to it.
 */
package com.jalvelio.service.web;

import com.jalvelio.common.feature.MutableFeatureService;
import com.jalvelio.common.feature.SelectableFeatureService;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.dto.files.FilesRequest;
import com.jalvelio.dto.files.FilesResponse;
import com.jalvelio.dto.networks.NetworkRequestLocationModel;
import com.jalvelio.dto.networks.NetworkShareTransferModel;
import com.jalvelio.dto.networks.NetworkTransferModel;
import com.jalvelio.service.backupset.BackupSetService;
import com.jalvelio.service.files.model.FilesModelIO;
import com.jalvelio.service.network.NetworkFeatureService;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The network backup set for the UI's Networks tab: its stored selection, the files of the
 * configured shares with their selection state, the edits of the selection, and the shares
 * themselves (added, read back for editing, and changed).
 */
@RestController
@RequestMapping("networks")
public class NetworksController extends SelectableFeatureController {

    /**
     * The service names a stored share "serverId/shareId"; the UI puts the changed share to the
     * location it was given, so the location is answered under this controller's share route.
     */
    private static final String SERVERS = "servers/";

    private final NetworkFeatureService networkFeatureService;

    private final BackupSetService backupSetService;

    private final FilesModelIO filesModelIO;

    @Autowired
    public NetworksController(NetworkFeatureService networkFeatureService, BackupSetService backupSetService,
                              FilesModelIO filesModelIO, TreePathFactory treePathFactory) {
        super(treePathFactory);
        this.networkFeatureService = networkFeatureService;
        this.backupSetService = backupSetService;
        this.filesModelIO = filesModelIO;
    }

    @GetMapping
    public NetworkTransferModel getTransferModel() {
        return networkFeatureService.getTransferModel(false);
    }

    @PostMapping("files")
    public FilesResponse getFiles(@RequestBody FilesRequest request) {
        // The request's path selects the node, and FilesModelIO turns the service's files model
        // into the response body.
        return new FilesResponse(filesModelIO.convert(networkFeatureService.getFilesModel(request.getPath())));
    }

    @PostMapping("servers")
    public String addShare(@RequestBody NetworkShareTransferModel model) throws Exception {
        // The service's string result is returned unchanged.
        return networkFeatureService.addNetworkVolume(model);
    }

    /**
     * The route is "networks/servers/{serverId}/{shareId}", the same form getShare returns. Ids
     * that are not UUIDs fail Spring's conversion with 400 before the method runs.
     */
    @PutMapping(SERVERS + "{serverId}/{shareId}")
    public String updateShare(@PathVariable("serverId") UUID serverId, @PathVariable("shareId") UUID shareId,
                              @RequestBody NetworkShareTransferModel model) throws Exception {
        // The same service method as addShare, called with the ids of the share being edited.
        return networkFeatureService.addNetworkVolume(model, serverId, shareId);
    }

    @PostMapping("servers/share")
    public ResponseEntity<NetworkRequestLocationModel> getShare(@RequestBody String volume) throws Exception {
        // The body is taken as the raw volume string. An empty result becomes 404. A share whose
        // location is "a/b" is answered with the location "networks/servers/a/b".
        return ResponseEntity.of(networkFeatureService.getTransferNetworkVolume(volume)
                .map(share -> new NetworkRequestLocationModel("networks/" + SERVERS + share.getLocation(),
                        share.isFilesMarkedOfflineSkipped(), share.isCredentialsEnabled(), share.getCredentials(),
                        share.isUseLegacyTraversal())));
    }

    @Override
    protected SelectableFeatureService getSelectableFeatureService() {
        // Looked up from the backup set service on each call; nothing is cached here.
        return backupSetService.getNetworkSelectableFeatureService();
    }

    @Override
    protected MutableFeatureService getMutableFeatureService() {
        return networkFeatureService;
    }
}
