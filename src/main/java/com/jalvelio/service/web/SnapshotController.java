/*
 * Serves the snapshot location settings over REST: one endpoint reports whether network shares are
 * supported, and two nested controllers expose the export target and import source models under
 * snapshot/export and snapshot/import. Each nested class hands its base class the getter,
 * validator and setter of the matching model on the same SnapshotLocationService, so all three
 * controllers read and write through that one service.
 */
package com.jalvelio.service.web;

import com.jalvelio.dto.snapshot.SnapshotExportTransferModel;
import com.jalvelio.dto.snapshot.SnapshotImportTransferModel;
import com.jalvelio.service.locations.SnapshotLocationService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Snapshot export target and import source.
 */
@RestController
public class SnapshotController {

    private final SnapshotLocationService snapshotLocationService;

    @Autowired
    public SnapshotController(SnapshotLocationService snapshotLocationService) {
        this.snapshotLocationService = snapshotLocationService;
    }

    @GetMapping("snapshot/networkShareSupported")
    public boolean isNetworkShareSupported() {
        return snapshotLocationService.isNetworkShareSupported();
    }

    @RestController
    @RequestMapping("snapshot/export")
    public static class Export extends FolderModelController<SnapshotExportTransferModel> {

        public Export(SnapshotLocationService service) {
            // The three method references are bound to this service instance, and the base class
            // reaches the service only through them.
            super(service::getExportModel, service::validateExportModel, service::setExportModel);
        }
    }

    @RestController
    @RequestMapping("snapshot/import")
    public static class Import extends FolderModelController<SnapshotImportTransferModel> {

        public Import(SnapshotLocationService service) {
            super(service::getImportModel, service::validateImportModel, service::setImportModel);
        }
    }
}
