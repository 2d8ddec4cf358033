/*
 * Serves the volume snapshot settings: whether the feature is supported, the names of the
 * registered providers, the annotated model for reading and the plain model for writing. The three
 * backing beans are looked up lazily, so the controller is created even when they are absent.
 * Support is decided by the feature service alone, and both model endpoints go through service(),
 * which answers 404 before resolving the transfer service when support is missing. Argument and
 * JSON processing errors on write become 400.
 */
package com.jalvelio.service.web;

import com.jalvelio.dto.volsnap.VolumeSnapshotAnnotatedTransferModel;
import com.jalvelio.dto.volsnap.VolumeSnapshotTransferModel;
import com.talrotro.volsnap.config.VolumeSnapshotTransferService;
import com.talrotro.volsnap.service.VolumeSnapshotFeatureService;
import com.talrotro.volsnap.service.VolumeSnapshotProviderRegistry;
import com.talrotro.volsnap.spi.VolumeSnapshotProvider;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * Volume snapshots off Windows (LVM on Linux). The beans exist only where VSS does not; on
 * Windows the feature is not supported and its model answers 404.
 */
@RestController
public class VolumeSnapshotController {

    /**
     * ObjectProvider lets the controller be built without these beans; getIfAvailable then gives
     * null instead of failing.
     */
    private final ObjectProvider<VolumeSnapshotFeatureService> featureService;
    private final ObjectProvider<VolumeSnapshotProviderRegistry> registry;
    private final ObjectProvider<VolumeSnapshotTransferService> transferService;

    @Autowired
    public VolumeSnapshotController(ObjectProvider<VolumeSnapshotFeatureService> featureService,
            ObjectProvider<VolumeSnapshotProviderRegistry> registry,
            ObjectProvider<VolumeSnapshotTransferService> transferService) {
        this.featureService = featureService;
        this.registry = registry;
        this.transferService = transferService;
    }

    @GetMapping("volsnap/supported")
    public boolean isSupported() {
        VolumeSnapshotFeatureService service = featureService.getIfAvailable();
        // An absent feature bean counts as unsupported rather than as an error.
        return service != null && service.isSupported();
    }

    /**
     * @return the names of the snapshot providers of this system, e.g. "lvm"
     */
    @GetMapping("volsnap/providers")
    public Set<String> getProviders() {
        // A TreeSet returns the names sorted and without duplicates, and stays empty when no
        // registry bean exists.
        Set<String> names = new TreeSet<>();
        VolumeSnapshotProviderRegistry providers = registry.getIfAvailable();
        if (providers != null) {
            // Each element is cast to the wildcard provider type in order to call getName.
            providers.forEach(provider -> names.add(((VolumeSnapshotProvider<?, ?, ?, ?, ?, ?, ?, ?>) provider).getName()));
        }
        return names;
    }

    @GetMapping("volsnap/model")
    public VolumeSnapshotAnnotatedTransferModel getModel() {
        return service().getAnnotatedTransferModel();
    }

    /**
     * A provider that is not registered here, or a provider part that does not read as its DTO, is
     * refused with 400.
     */
    @PutMapping("volsnap/model")
    public void putModel(@RequestBody VolumeSnapshotTransferModel model) throws IOException {
        try {
            service().setTransferModel(model);
        } catch (IllegalArgumentException | JsonProcessingException ex) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, ex.getMessage(), ex);
        }
    }

    private VolumeSnapshotTransferService service() {
        if (!isSupported()) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Volume snapshots are not supported on this system");
        }
        // Reached only after the feature service has reported support.
        return transferService.getObject();
    }
}
