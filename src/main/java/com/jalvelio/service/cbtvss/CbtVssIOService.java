/*
 * Reads, writes and serializes the feature's settings model through ModelIO, always under the file
 * name VssCbtModel.json.
 */
package com.jalvelio.service.cbtvss;

import com.jalvelio.dto.cbt.VssCbtSettingsModel;
import com.talrotro.model.ModelIO;

import java.io.IOException;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CbtVssIOService {

    private final ModelIO modelIO;

    @Autowired
    public CbtVssIOService(ModelIO modelIO) {
        this.modelIO = modelIO;
    }

    /**
     * An empty result means ModelIO produced no stored model; the feature implementation then
     * falls back to the default model.
     */
    public Optional<VssCbtSettingsModel> getModel() {
        return modelIO.readModel(VssCbtSettingsModel.class, "VssCbtModel.json");
    }

    /**
     * The name matches VssCbtFeatureService.MODEL_NAME, under which the model is exported and
     * restored as metadata, so keep the two equal.
     */
    public void setModel(VssCbtSettingsModel model) throws IOException {
        modelIO.writeModel(model, "VssCbtModel.json");
    }

    public Optional<byte[]> toBytes(VssCbtSettingsModel model) {
        return modelIO.toBytes(model);
    }
}
