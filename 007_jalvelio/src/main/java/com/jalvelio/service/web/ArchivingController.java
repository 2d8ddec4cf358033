package com.jalvelio.service.web;

import com.jalvelio.dto.stubs.StubTransferModel;
import com.talrotro.archiving.ArchivingFeature;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Archiving (stubbing) settings as the archiving feature stores them.
 */
@RestController
public class ArchivingController {

    private final ArchivingFeature archivingFeature;

    @Autowired
    public ArchivingController(ArchivingFeature archivingFeature) {
        this.archivingFeature = archivingFeature;
    }

    /**
     * @return the model; 404 where archiving is not supported, which the UI reads as no model
     */
    @GetMapping("archiving/model")
    public ResponseEntity<StubTransferModel> getModel() {
        if (!archivingFeature.isSupported()) {
            return ResponseEntity.notFound().build();
        }
        return ResponseEntity.ok(archivingFeature.getTransferModel());
    }
}
