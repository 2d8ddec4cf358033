package com.talrotro.model;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvelio.common.config.ConfigPath;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Reads and writes stored models: JSON files of the given name in the config folder. A model is
 * written to a temporary file first and moved over the old one, so readers (and the
 * {@link ModelMonitor}) never see half a file.
 */
@Component
public class ModelIO {

    private static final Logger LOGGER = LoggerFactory.getLogger(ModelIO.class);

    private final ObjectMapper objectMapper;
    private final ConfigPath configPath;

    @Autowired
    public ModelIO(ObjectMapper objectMapper, ConfigPath configPath) {
        this.objectMapper = objectMapper;
        this.configPath = configPath;
    }

    /**
     * @return the stored model; empty when none is stored yet, or when the stored file cannot be
     *     read (logged), so callers fall back to their default model
     */
    public <T> Optional<T> readModel(Class<T> modelType, String modelName) {
        Path file = getModelPath(modelName);
        // A missing file returns empty without logging; only a present but unreadable file logs an
        // error.
        if (!Files.isRegularFile(file)) {
            return Optional.empty();
        }
        try {
            // A stored JSON null reads as null and also yields empty.
            return Optional.ofNullable(objectMapper.readValue(file.toFile(), modelType));
        } catch (IOException e) {
            LOGGER.error("could not read model {} from {}", modelName, file, e);
            return Optional.empty();
        }
    }

    public void writeModel(Object model, String modelName) throws IOException {
        Path file = getModelPath(modelName);
        Files.createDirectories(file.getParent());
        // Created beside the target, as an atomic move works only within one file system.
        Path temporary = Files.createTempFile(file.getParent(), modelName, ".tmp");
        try {
            objectMapper.writeValue(temporary.toFile(), model);
            // If the file system cannot move atomically, the move throws and the old file is kept.
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // After a successful move nothing is left to delete; this only cleans up after a
            // failure.
            Files.deleteIfExists(temporary);
        }
        LOGGER.debug("wrote model {} to {}", modelName, file);
    }

    /**
     * @return the model as it is stored (its JSON bytes), empty when it cannot be serialised
     */
    public Optional<byte[]> toBytes(Object model) {
        try {
            return Optional.of(objectMapper.writeValueAsBytes(model));
        } catch (JsonProcessingException e) {
            LOGGER.error("could not serialise model {}", model.getClass().getName(), e);
            return Optional.empty();
        }
    }

    /**
     * @return the file the model of the given name is stored in
     */
    public Path getModelPath(String modelName) {
        // The name is used as the file name itself, e.g. "SqlModel.json".
        return configPath.get().resolve(modelName);
    }
}
