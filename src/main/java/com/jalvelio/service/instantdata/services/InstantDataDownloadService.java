/*
 * Fetches the instant data agent executable from cloud storage into the shared instant data folder
 * and checks its signature before returning its path. download gets a stream source from a fresh
 * agents manager and makes sure the folder exists. It then writes the file through downloadFile,
 * which checks the byte count with verifyTransferSize, and only after that asks the trust verifier
 * about the publisher. An untrusted file raises VerifyException, which the service implementation
 * turns into a prepare error.
 */
package com.jalvelio.service.instantdata.services;

import com.jalvelio.cloud.AgentsManager;
import com.jalvelio.cloud.AgentsManagerFactory;
import com.jalvelio.cloud.DownloadStreamSource;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.common.StringResource;
import com.jalvelio.service.instantdata.InstantDataService;
import com.jalvelio.shared.startup.SharedProgramDataDirectoryLocation;
import com.talrotro.security.FileTrustVerifier;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.OptionalLong;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class InstantDataDownloadService {
    private final StringResource strRes;
    private final FileTrustVerifier fileTrustVerifier;
    private final AgentsManagerFactory agentsManagerFactory;
    private final SharedProgramDataDirectoryLocation sharedProgramDataDirectoryLocation;

    @Autowired
    public InstantDataDownloadService(
            StringResource strRes,
            FileTrustVerifier fileTrustVerifier,
            AgentsManagerFactory agentsManagerFactory,
            SharedProgramDataDirectoryLocation sharedProgramDataDirectoryLocation) {
        this.strRes = strRes;
        this.fileTrustVerifier = fileTrustVerifier;
        this.agentsManagerFactory = agentsManagerFactory;
        this.sharedProgramDataDirectoryLocation = sharedProgramDataDirectoryLocation;
    }

    public Path download() throws IOException, StoragePlatformException, VerifyException {
        AgentsManager agentsManager = agentsManagerFactory.create();
        DownloadStreamSource source = agentsManager.downloadInstantDataAgent();
        Path dir = sharedProgramDataDirectoryLocation.getSharedProgramDataDir().toPath()
                .resolve(InstantDataService.DATA_FOLDER_NAME);
        // createDirectory makes only the last level, so the shared program data directory itself
        // must already exist or this throws.
        if (!dir.toFile().exists()) {
            Files.createDirectory(dir);
        }
        String fileName = source.getFileName();
        // The name comes from the source, and the stream opens with append false, so a later
        // download with the same name overwrites the earlier file.
        Path instantDataExe = dir.resolve(fileName);
        downloadFile(source, instantDataExe);
        // Verification runs on the finished file; if it fails, the file stays in the folder until
        // cleanup deletes it once it is an hour old.
        if (!fileTrustVerifier.isTrusted(instantDataExe.toString(), "Example Publisher Corp")) {
            throw new VerifyException();
        }
        return instantDataExe;
    }

    private void downloadFile(DownloadStreamSource source, Path instantDataExe) throws IOException {
        try (
                ReadableByteChannel readableByteChannel = Channels.newChannel(source.getInputStream());
                FileOutputStream fileOutputStream = new FileOutputStream(instantDataExe.toFile(), false)
        ) {
            // Copies from position 0 until the input ends; Long.MAX_VALUE only lifts the cap, and
            // the returned count is what was actually written.
            long bytesTransferred = fileOutputStream.getChannel().transferFrom(readableByteChannel, 0, Long.MAX_VALUE);
            verifyTransferSize(source, bytesTransferred);
        }
    }

    private void verifyTransferSize(DownloadStreamSource source, long bytesTransferred) throws IOException {
        OptionalLong sourceSize = source.size();
        // With an unknown size any count is accepted; with a known size, say 1,000 bytes against
        // 900 transferred, the IOException reports both numbers.
        if (sourceSize.isPresent() && bytesTransferred != sourceSize.getAsLong()) {
            throw new IOException(strRes.format(
                    "file.service.transfer.error",
                    sourceSize.getAsLong(),
                    bytesTransferred
            ));
        }
    }

    static class VerifyException extends Exception{
    }
}
