/*
 * Wraps one downloaded installer file. verify checks the file's trust against a fixed publisher
 * name, and run hands the file to the MsiexecTool. Each throws
 * RehydrationServiceInstallationFailedException when its check or install does not succeed.
 */
package com.talrotro.archiving;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.log.LogLineType;
import com.talrotro.security.FileTrustVerifier;

import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RehydrationServiceInstaller {
    private static final Logger LOGGER = LoggerFactory.getLogger(RehydrationServiceInstaller.class);

    private final StringResource strRes;
    private final FileTrustVerifier fileTrustVerifier;
    private final Path path;
    private final MsiexecTool msiexecTool;
    private final LogLineType issueLogLineType;

    RehydrationServiceInstaller(StringResource strRes, FileTrustVerifier fileTrustVerifier, Path path, MsiexecTool msiexecTool, LogLineType issueLogLineType) {
        super();
        this.strRes = strRes;
        this.fileTrustVerifier = fileTrustVerifier;
        this.path = path;
        this.msiexecTool = msiexecTool;
        this.issueLogLineType = issueLogLineType;
    }

    public void verify() {
        LOGGER.info(strRes.getString("rehydration.service.verifying.installer"));
        // The absolute path is used so that the trust check names the same file whatever the
        // working directory is.
        if (!fileTrustVerifier.isTrusted(path.toAbsolutePath().toString(), "Example Software Co")) {
            throw new RehydrationServiceInstallationFailedException(strRes.getString("rehydration.service.installer.not.trusted"));
        }
    }

    /**
     * On failure the path is logged for a manual install, at error level only when
     * issueLogLineType is ERROR and as a warning otherwise. The thrown exception carries a
     * separate, generic message without the path.
     */
    public void run(CancellationToken cancellationToken) {
        if (!msiexecTool.install(path, cancellationToken, issueLogLineType)) {
            final String errorMessage = strRes.format("rehydration.service.please.run.installer.manually.0", path);
            if (issueLogLineType.equals(LogLineType.ERROR)) {
                LOGGER.error(errorMessage);
            } else {
                LOGGER.warn(errorMessage);
            }
            throw new RehydrationServiceInstallationFailedException(strRes.format("rehydration.service.could.not.install"));
        }
    }
}
