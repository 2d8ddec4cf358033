/*
 * Spring component that builds an installer for a given file. Each installer gets the shared
 * string resource and trust verifier plus a fresh MsiexecTool from the factory, so installers
 * share no tool instance.
 */
package com.talrotro.archiving;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.log.LogLineType;
import com.talrotro.security.FileTrustVerifier;

import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class RehydrationServiceInstallerFactory {
    private final StringResource strRes;
    private final FileTrustVerifier fileTrustVerifier;
    private final MsiexecToolFactory msiexecToolFactory;

    @Autowired
    RehydrationServiceInstallerFactory(StringResource strRes, FileTrustVerifier fileTrustVerifier, MsiexecToolFactory msiexecToolFactory) {
        super();
        this.strRes = strRes;
        this.fileTrustVerifier = fileTrustVerifier;
        this.msiexecToolFactory = msiexecToolFactory;
    }

    /**
     * issueLogLineType sets the log level the installer uses when its run fails.
     */
    RehydrationServiceInstaller create(Path path, LogLineType issueLogLineType) {
        return new RehydrationServiceInstaller(strRes, fileTrustVerifier, path, msiexecToolFactory.create(), issueLogLineType);
    }
}
