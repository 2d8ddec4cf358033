/*
 * Reads single values from Linux release files, returning Optional.empty when a file is missing,
 * unreadable or lacks the key. Key-value files are parsed as java.util.Properties, and
 * redhat-release is read as its first line; both remove every double quote from the value.
 * Failures are logged only at debug level, leaving the fallback to callers.
 */
package com.jalvelio.system.linux;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class reads version information from the following os release files:
 * /etc/upstream-release/lsb-release
 * /etc/os-release
 * /etc/lsb-release
 * /etc/redhat-release
 */
class LinuxReleaseInfoReader {
    private static final Logger LOGGER = LoggerFactory.getLogger(LinuxReleaseInfoReader.class);

    // releases
    private static final String OS_RELEASE_FILE = "/etc/os-release";
    private static final String UPSTREAM_RELEASE_FILE = "/etc/upstream-release/lsb-release";
    private static final String LSB_RELEASE_FILE = "/etc/lsb-release";
    private static final String REDHAT_RELEASE_FILE = "/etc/redhat-release";

    public static Optional<String> readFromUpStreamRelease(String key) {
        return getValue(UPSTREAM_RELEASE_FILE, key);
    }

    public static Optional<String> readFromOsRelease(String key) {
        return getValue(OS_RELEASE_FILE, key);
    }

    public static Optional<String> readFromLsbRelease(String key) {
        return getValue(LSB_RELEASE_FILE, key);
    }

    public static Optional<String> readFromRedHatRelease() {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(REDHAT_RELEASE_FILE), StandardCharsets.UTF_8))) {
            // Only the first line is used; an empty file gives empty, and a quoted line loses all
            // its quotes.
            return Optional.ofNullable(r.readLine()).map(v -> v.replace("\"", ""));
        } catch (FileNotFoundException ignored) {
            // A missing file is routine on distros that lack it, so only a message is logged;
            // other I/O errors also log the exception.
            LOGGER.debug("Unable to read distro name from non-existent " + REDHAT_RELEASE_FILE);
        } catch (IOException ex) {
            LOGGER.debug("Unable to read distro name from " + REDHAT_RELEASE_FILE, ex);
        }
        return Optional.empty();
    }

    private static Optional<String> getValue(String filePath, String keyName) {
        try (FileInputStream fis = new FileInputStream(filePath)) {
            Properties props = new Properties();
            // Properties.load(InputStream) decodes as ISO-8859-1, unlike the UTF-8 reader used for
            // redhat-release.
            props.load(fis);
            // A line such as PRETTY_NAME="Ubuntu 18.04" comes back as Ubuntu 18.04, and any inner
            // quotes are removed as well.
            return Optional.ofNullable(props.getProperty(keyName)).map(v -> v.replace("\"", ""));
        } catch (FileNotFoundException ignored) {
            LOGGER.debug("Unable to read distro name from non-existent " + filePath);
        } catch (IOException ex) {
            LOGGER.debug("Unable to read distro name from " + filePath, ex);
        }
        return Optional.empty();
    }
}
