package com.jalvelio.service.fsr.common;

import com.jalvelio.common.meta.MetaInput;
import com.jalvelio.dto.fsr.FsrTransferModel;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Determines whether FSR got backed up
 */
@Component
public class FsrEnabledInBackupCheck {
    private final FsrMetaLookup metaLookup;

    @Autowired
    public FsrEnabledInBackupCheck(FsrMetaLookup metaLookup) {
        this.metaLookup = metaLookup;
    }

    /**
     * Checks whether FSR was part of backup
     *
     * @param backupMetaInput meta input of the backup
     * @return true if FSR is enabled, false otherwise
     */
    public boolean isEnabled(MetaInput backupMetaInput) throws IOException {
        // Absent model metadata counts as not enabled rather than an error.
        return metaLookup.findModel(backupMetaInput).map(FsrTransferModel::isEnabled).orElse(false);
    }
}
