/*
 * Reads a file's product version as a four-part dotted string, with Spring choosing one
 * implementation per operating system through its conditions. On non-Windows hosts, NotSupported
 * always answers empty. On Windows, Impl reads the file's fixed version information through JNA.
 */
package com.jalvelio.capita.handlers;

import com.jalvelio.config.NotWindowsCondition;
import com.jalvelio.config.WindowsCondition;
import com.sun.jna.platform.win32.VerRsrc;
import com.sun.jna.platform.win32.VersionUtil;

import java.nio.file.Path;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

public interface CapitaToolVersionExtractor {
    Optional<String> extractVersion(Path path);

    @Conditional(NotWindowsCondition.class)
    @Component
    class NotSupported implements CapitaToolVersionExtractor {

        @Override
        public Optional<String> extractVersion(Path path) {
            return Optional.empty();
        }
    }

    @Conditional(WindowsCondition.class)
    @Component
    class Impl implements CapitaToolVersionExtractor {
        private final static Logger LOGGER = LoggerFactory.getLogger(Impl.class);

        @Override
        public Optional<String> extractVersion(Path path) {
            try {
                VerRsrc.VS_FIXEDFILEINFO version = VersionUtil.getFileVersionInfo(path.toString());
                String productVersion = version.getProductVersionMajor() +
                        "." +
                        version.getProductVersionMinor() +
                        "." +
                        version.getProductVersionBuild() +
                        "." +
                        version.getProductVersionRevision();
                return Optional.of(productVersion);
            } catch (Exception ex) {
                LOGGER.debug("Could not extract tool version from: " + path, ex);
                return Optional.empty();
            }
        }
    }

}
