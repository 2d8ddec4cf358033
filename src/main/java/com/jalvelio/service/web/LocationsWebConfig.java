/*
 * Wires two beans used by location moves. The LocationSettingsService hands out the injected
 * ConfigSettingStore and saves by committing it. The DirectoryCopier.Worker streams each file
 * through a 64 KiB buffer, reports each chunk to the progress callback, then copies the source's
 * modified, access and creation times onto the target.
 */
package com.jalvelio.service.web;

import com.jalvelio.common.file.DirectoryCopier;
import com.jalvelio.common.progress.ByteProgressCallback;
import com.jalvelio.service.account.ConfigSettingStore;
import com.jalvelio.service.locations.LocationSettingsService;
import com.jalvelio.settings.SettingStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * What moving locations needs: the file copier, a plain copy that reports bytes as they go and
 * keeps the file times, and the service's settings, where the new locations are saved.
 */
@Configuration
public class LocationsWebConfig {

    /**
     * Upper bound for one read, and so for one progress report: a 150 KiB file is reported as 64,
     * 64 and 22 KiB.
     */
    private static final int BUFFER_SIZE = 64 * 1024;

    @Bean
    LocationSettingsService locationSettingsService(ConfigSettingStore settingStore) {
        return new LocationSettingsService() {
            @Override
            public SettingStore getSettingStore() {
                return settingStore;
            }

            @Override
            public void saveSettingsStore() {
                // Changes made through getSettingStore are persisted only when this commit runs.
                settingStore.commit();
            }
        };
    }

    @Bean
    DirectoryCopier.Worker directoryCopierWorker() {
        return new DirectoryCopier.Worker() {
            @Override
            public void copyFile(Path source, Path target, ByteProgressCallback progress) throws IOException {
                // A new buffer for each file, so copies running at the same time never share one.
                byte[] buffer = new byte[BUFFER_SIZE];
                // With no open options, newOutputStream creates the target or truncates an
                // existing file, so a previous copy is overwritten.
                try (InputStream in = Files.newInputStream(source); OutputStream out = Files.newOutputStream(target)) {
                    // The loop ends when read returns -1. Each chunk is reported only after it has
                    // been written, so the reported total matches the bytes written.
                    for (int read; (read = in.read(buffer)) >= 0; ) {
                        out.write(buffer, 0, read);
                        progress.progressByBytes(read);
                    }
                }
                // The times are set after both streams are closed, because writing to the target
                // would otherwise change its modification time again.
                BasicFileAttributes attributes = Files.readAttributes(source, BasicFileAttributes.class);
                Files.getFileAttributeView(target, BasicFileAttributeView.class)
                        .setTimes(attributes.lastModifiedTime(), attributes.lastAccessTime(), attributes.creationTime());
            }

            @Override
            public void prepareTargetDirectory(Path source, Path target) throws IOException {
                // Also creates missing parent directories, and does nothing if the target already
                // exists.
                Files.createDirectories(target);
            }
        };
    }
}
