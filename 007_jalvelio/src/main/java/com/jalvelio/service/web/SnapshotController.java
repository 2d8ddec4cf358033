package com.jalvelio.service.web;

import com.jalvelio.dto.snapshot.SnapshotExportTransferModel;
import com.jalvelio.dto.snapshot.SnapshotImportTransferModel;
import com.jalvelio.service.locations.InvalidPathException;
import com.jalvelio.service.locations.SnapshotLocationService;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Snapshot export target and import source. A folder that cannot be used is refused with 400
 * (see InvalidPathAdvice); validation answers 204 when the folder can be used.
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

    @GetMapping("snapshot/export")
    public SnapshotExportTransferModel getExport() {
        return snapshotLocationService.getExportModel();
    }

    @PutMapping("snapshot/export")
    public void putExport(@RequestBody SnapshotExportTransferModel model) throws InvalidPathException, IOException {
        snapshotLocationService.validateExportModel(model);
        snapshotLocationService.setExportModel(model);
    }

    @PostMapping("snapshot/export/validate")
    public ResponseEntity<String> validateExport(@RequestBody SnapshotExportTransferModel model) throws InvalidPathException {
        snapshotLocationService.validateExportModel(model);
        return ResponseEntity.noContent().build();
    }

    @GetMapping("snapshot/import")
    public SnapshotImportTransferModel getImport() {
        return snapshotLocationService.getImportModel();
    }

    @PutMapping("snapshot/import")
    public void putImport(@RequestBody SnapshotImportTransferModel model) throws InvalidPathException, IOException {
        snapshotLocationService.validateImportModel(model);
        snapshotLocationService.setImportModel(model);
    }

    @PostMapping("snapshot/import/validate")
    public ResponseEntity<String> validateImport(@RequestBody SnapshotImportTransferModel model) throws InvalidPathException {
        snapshotLocationService.validateImportModel(model);
        return ResponseEntity.noContent().build();
    }
}
