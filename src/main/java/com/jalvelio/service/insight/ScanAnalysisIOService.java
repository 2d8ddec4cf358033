/*
 * Reads and writes the scan analysis meta info as the model file ScanInfo.json through ModelIO.
 * Both methods name the same file, so a rename must change both.
 */
package com.jalvelio.service.insight;

import com.jalvelio.service.insight.models.ScanAnalysisMetaInfo;
import com.talrotro.model.ModelIO;

import java.io.IOException;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ScanAnalysisIOService {
    private final ModelIO modelIO;

    @Autowired
    public ScanAnalysisIOService(ModelIO modelIO) {
        this.modelIO = modelIO;
    }

    /**
     * Empty when ModelIO has no model to return for ScanInfo.json.
     */
    public Optional<ScanAnalysisMetaInfo> getMetaInfo() {
        return modelIO.readModel(ScanAnalysisMetaInfo.class, "ScanInfo.json");
    }

    /**
     * Write failures reach the caller as IOException.
     */
    public void setMetaInfo(ScanAnalysisMetaInfo model) throws IOException {
        modelIO.writeModel(model, "ScanInfo.json");
    }
}
