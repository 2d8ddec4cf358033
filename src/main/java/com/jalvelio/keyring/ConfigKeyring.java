package com.jalvelio.keyring;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermissions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import com.google.common.io.BaseEncoding;
import com.jalvelio.common.config.ConfigPath;
import com.jalvelio.security.SettingsKeyFactory;

/**
 * The local keyring: the account's settings key as the storage platform sent it, kept hex-encoded in a
 * file of the configuration folder that only the service's user may read. The client's local settings
 * (stored credentials, authentication data) are encrypted with it.
 */
@Component
public class ConfigKeyring implements KeyringWriter, SettingsKeyFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigKeyring.class);

    static final String FILENAME = "settings.key";

    private final ConfigPath configPath;

    @Autowired
    public ConfigKeyring(ConfigPath configPath) {
        this.configPath = configPath;
    }

    /**
     * Each connection to the platform stores the key, and connections can run at once: they write
     * one at a time, as they share the temporary file.
     */
    @Override
    public synchronized void writeSettingsKey(byte[] settingsKey) throws IOException {
        Path file = configPath.resolve(FILENAME);
        if (settingsKey == null) {
            // A missing file is not an error, so removing the key twice does not throw.
            Files.deleteIfExists(file);
            return;
        }
        // Same folder as the target, so the move stays on one file system, which ATOMIC_MOVE
        // needs.
        Path temp = file.resolveSibling(FILENAME + ".tmp");
        // Removes a temporary file left by an earlier failed write; createFile throws if one still
        // exists.
        Files.deleteIfExists(temp);
        Files.createFile(temp);
        // Restricted before the key is written, so the key never sits in a file with wider
        // permissions. File systems without POSIX attributes keep their default permissions.
        if (Files.getFileAttributeView(temp, PosixFileAttributeView.class) != null) {
            Files.setPosixFilePermissions(temp, PosixFilePermissions.fromString("rw-------"));
        }
        // Uppercase hex, two characters per byte: a 32-byte key becomes 64 characters.
        Files.writeString(temp, BaseEncoding.base16().encode(settingsKey), StandardCharsets.US_ASCII);
        // Readers see either the old file or the new one; a file system that cannot move
        // atomically makes this throw.
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        LOGGER.info("Settings key stored");
    }

    /**
     * @throws IllegalStateException when no account has stored its settings key yet
     */
    @Override
    public String getKey() {
        try {
            // Returns the hex text as stored, not decoded bytes; trim drops a trailing line break
            // or spaces.
            return Files.readString(configPath.resolve(FILENAME), StandardCharsets.US_ASCII).trim();
        } catch (NoSuchFileException ex) {
            throw new IllegalStateException("No settings key is stored: no account is set up", ex);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
