package com.talrotro.meta;

import com.google.common.base.Preconditions;
import com.jalvelio.common.config.ConfigPath;
import com.jalvelio.common.treepath.TreePath;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Writes restored meta data (the settings files a backup carries) back to disk: model files to
 * the config folder, other files to their own absolute path. Each file is written to a temporary
 * file beside it first and then moved over the old one, so a failed restore leaves the old file.
 */
@Component
public class MetaDataUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(MetaDataUtils.class);

    private final ConfigPath configPath;

    @Autowired
    public MetaDataUtils(ConfigPath configPath) {
        this.configPath = configPath;
    }

    /**
     * Writes the entry of the model (a path relative to the config folder, e.g. "SqlModel.json")
     * to the config folder. Nothing is written when the restored meta data has no such entry.
     */
    public void restoreMeta(Map<TreePath, byte[]> metaData, TreePath modelPath) {
        byte[] bytes = metaData.get(modelPath);
        if (bytes == null) {
            LOGGER.debug("no meta data for {}, nothing restored", modelPath);
            return;
        }
        Path target = configPath.get();
        // Each element becomes one path segment, so a two-element model path lands in a subfolder
        // of the config folder.
        for (String element : modelPath.toStringArray()) {
            target = target.resolve(element);
        }
        write(target, bytes);
    }

    /**
     * Writes a meta data file back to the absolute path it was backed up from.
     */
    public void restoreMetaFile(TreePath path, byte[] bytes) {
        // Null bytes are rejected before any folder is created.
        Preconditions.checkNotNull(bytes, "bytes");
        write(path.toJavaPath(), bytes);
    }

    private void write(Path target, byte[] bytes) {
        try {
            // Made absolute so a bare file name still yields the folder it lives in.
            Path folder = target.toAbsolutePath().getParent();
            if (folder != null) {
                Files.createDirectories(folder);
            }
            // The temporary file sits in the target's folder, so the move is a rename within one
            // file system; its name starts with the target's name.
            Path temporary = Files.createTempFile(folder, target.getFileName().toString(), ".restore");
            try {
                Files.write(temporary, bytes);
                Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
            } finally {
                // After a successful move the temporary file no longer exists, so this only
                // removes it when writing or moving failed.
                Files.deleteIfExists(temporary);
            }
            LOGGER.info("restored meta data file {}", target);
        } catch (IOException e) {
            throw new UncheckedIOException("could not restore meta data file " + target, e);
        }
    }
}
