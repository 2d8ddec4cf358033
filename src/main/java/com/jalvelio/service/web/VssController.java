/*
 * Serves the VSS endpoints: the provider model, the support flags for VSS, generic VSS and change
 * block tracking, and reading and writing the CBT settings. All five services are injected
 * directly. The support endpoints report their flags, while the CBT model endpoints pass through
 * cbt(), which answers 404 when tracking is unsupported. CBT data is copied field by field between
 * the transfer model and the settings model in both directions.
 */
package com.jalvelio.service.web;

import com.jalvelio.dto.cbt.VssCbtSettingsModel;
import com.jalvelio.dto.cbt.VssCbtTransferModel;
import com.jalvelio.dto.vss.VssModelDto;
import com.jalvelio.dto.vss.generic.GenericVssStatusTransferModel;
import com.jalvelio.service.cbtvss.VssCbtFeatureService;
import com.jalvelio.service.generic.GenericVssFeature;
import com.jalvelio.service.vss.VssFeatureIO;
import com.jalvelio.service.vss.VssFeatureService;
import com.jalvelio.vss.VolumeShadowCopyService;
import com.jalvelio.vss.VssProviderUtil;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * Volume shadow copy: providers and their per-volume configuration, the generic VSS selection, and
 * change block tracking. Off Windows the Disabled beans answer "not supported", and the CBT model
 * is refused with 404.
 */
@RestController
public class VssController {

    private final VssFeatureService vssFeatureService;
    private final VssFeatureIO vssFeatureIO;
    private final VolumeShadowCopyService volumeShadowCopyService;
    private final GenericVssFeature genericVssFeature;
    private final VssCbtFeatureService vssCbtFeatureService;

    @Autowired
    public VssController(VssFeatureService vssFeatureService, VssFeatureIO vssFeatureIO,
            VolumeShadowCopyService volumeShadowCopyService, GenericVssFeature genericVssFeature,
            VssCbtFeatureService vssCbtFeatureService) {
        this.vssFeatureService = vssFeatureService;
        this.vssFeatureIO = vssFeatureIO;
        this.volumeShadowCopyService = volumeShadowCopyService;
        this.genericVssFeature = genericVssFeature;
        this.vssCbtFeatureService = vssCbtFeatureService;
    }

    /**
     * The installed providers (after the default entry) and the stored per-volume choices.
     */
    @GetMapping("vss")
    public VssModelDto getVss() {
        // Order of work: create a client that ignores issues, list the providers with it, build
        // the service's model from that list, then convert the result to the DTO.
        return vssFeatureIO.convert(vssFeatureService.getVssModel(
                VssProviderUtil.getVssProviders(volumeShadowCopyService.createIssueIgnoringClient())));
    }

    @GetMapping("vss/supported")
    public boolean isSupported() {
        return vssFeatureService.isSupported();
    }

    @GetMapping("vss/generic/status")
    public GenericVssStatusTransferModel getGenericStatus() {
        // Both flags are read on each call and returned together, support first.
        return new GenericVssStatusTransferModel(genericVssFeature.isSupported(), genericVssFeature.isEnabled());
    }

    @GetMapping("vss/cbt/supported")
    public boolean isCbtSupported() {
        return vssCbtFeatureService.isSupported();
    }

    @GetMapping("vss/cbt")
    public VssCbtTransferModel getCbt() {
        VssCbtSettingsModel model = cbt().getModel();
        // Only the enabled flag and the file size threshold cross over to the DTO.
        return new VssCbtTransferModel(model.isEnabled(), model.getFileSizeThreshold());
    }

    @PutMapping("vss/cbt")
    public void putCbt(@RequestBody VssCbtTransferModel model) throws IOException {
        // The incoming model is rebuilt as a settings model from the same two fields; an
        // IOException from storing it propagates.
        cbt().setModel(new VssCbtSettingsModel(model.isEnabled(), model.getFileSizeThreshold()));
    }

    private VssCbtFeatureService cbt() {
        // Support is checked on every read and write, so the model endpoints fail with 404 instead
        // of reaching an unsupported service.
        if (!vssCbtFeatureService.isSupported()) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Change block tracking is not supported on this system");
        }
        return vssCbtFeatureService;
    }
}
