/*
 * Lists the entries of the installation folder that are directories with names starting with
 * "jre". Each one that does not contain the running JVM's java.home is deleted through
 * FileService. An IOException from opening or closing the listing is rethrown unchecked, because
 * run() declares no checked exceptions.
 */
package com.jalvelio.cleanup.services;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.shared.startup.InstallationDirectoryLocation;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Removes the Java runtimes that earlier versions left in the installation folder: the package
 * keeps its runtime in a "jre{version}" folder there (see JavaPackageVersionProvider), and every
 * such folder that does not hold the running runtime is unused.
 */
@Component
class InstallFolderJreCleanupService implements JreCleanupService {

    private static final Logger LOGGER = LoggerFactory.getLogger(InstallFolderJreCleanupService.class);
    private static final String JRE_PREFIX = "jre";

    private final InstallationDirectoryLocation installationDirectoryLocation;
    private final FileService fileService;
    private final StringResource strRes;

    @Autowired
    InstallFolderJreCleanupService(InstallationDirectoryLocation installationDirectoryLocation,
            FileService fileService, StringResource strRes) {
        this.installationDirectoryLocation = installationDirectoryLocation;
        this.fileService = fileService;
        this.strRes = strRes;
    }

    @Override
    public void run() {
        // Both paths are made absolute and normalized so the startsWith test compares like with
        // like; for example, a java.home of /opt/app/jre17/bin/.. becomes /opt/app/jre17.
        Path runtime = Paths.get(System.getProperty("java.home")).toAbsolutePath().normalize();
        Path installDir = installationDirectoryLocation.getInstallDir().toPath().toAbsolutePath().normalize();
        // The prefix test is case-sensitive and matches any name beginning with "jre", so folders
        // named "jre" or "jre-old" are listed as well.
        try (DirectoryStream<Path> runtimes = fileService.newDirectoryStream(installDir,
                path -> fileService.isDirectory(path) && path.getFileName().toString().startsWith(JRE_PREFIX))) {
            for (Path jre : runtimes) {
                // Path.startsWith compares whole name elements. With the runtime at
                // /opt/app/jre17, the folder /opt/app/jre1 is not a prefix, so it is deleted while
                // jre17 is kept. If the runtime lies outside the installation folder, every listed
                // folder is deleted.
                if (!runtime.startsWith(jre)) {
                    LOGGER.info("Removing the unused Java runtime {}", jre);
                    fileService.deleteFiles(jre, strRes, CancellationToken.DISABLED);
                }
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
