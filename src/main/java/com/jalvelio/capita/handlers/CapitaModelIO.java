/*
 * Reads, writes and deletes a JSON form of a CapitaModel stored under one fixed file name, using
 * FileService for disk access and the ObjectMapper for conversion. Reading resolves that name
 * against a configuration directory and records the outcome in a caller-supplied task map under
 * READ_JSON. Writing and deleting instead turn the name into a path through the TreePathFactory,
 * so the read and write locations need not be the same. Failures are logged with localised
 * messages from StringResource. Reads and writes return an empty Optional or a Failure response,
 * while removal throws a new IOException.
 */
package com.jalvelio.capita.handlers;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.config.ConfigPath;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.request.Response;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.dto.capita.CapitaModel;
import com.jalvelio.dto.capita.CapitaTask;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CapitaModelIO {
    private static final Logger LOGGER = LoggerFactory.getLogger(CapitaModelIO.class);
    private final StringResource strRes;
    private final TreePathFactory treePathFactory;
    private final ObjectMapper objectMapper;
    private final FileService fileService;
    private final String modelName;
    private final ConfigPath configPath;

    public CapitaModelIO(TreePathFactory treePathFactory,
                         ObjectMapper objectMapper,
                         FileService fileService,
                         StringResource strRes,
                         String modelName,
                         ConfigPath configPath) {
        this.treePathFactory = treePathFactory;
        this.objectMapper = objectMapper;
        this.fileService = fileService;
        this.strRes = strRes;
        this.modelName = modelName;
        this.configPath = configPath;
    }

    /**
     * Asks configPath for the directory on every call instead of keeping a copy from construction.
     */
    public Optional<CapitaModel> getModel(Map<CapitaTask, Response> tasks) {
        return getModel(tasks, configPath.get());
    }

    public Optional<CapitaModel> getModel(Map<CapitaTask, Response> tasks, Path configLocation) {
        Path path = configLocation.resolve(modelName);

        try {
            // A missing file is not treated as an error: it returns empty and puts nothing under
            // READ_JSON, unlike a failed read, which records a Failure.
            if (!fileService.exists(path)) {
                return Optional.empty();
            }
            byte[] bytes = fileService.readAllBytes(path);
            CapitaModel model = objectMapper.readValue(bytes, CapitaModel.class);
            // The Success entry holds the resolved path, and it is only recorded once
            // deserialisation has succeeded.
            tasks.put(CapitaTask.READ_JSON, new Response.Success(path.toString()));
            return Optional.of(model);
        } catch (IOException ex) {
            String message = MessageFormat.format(strRes.getString("json.failed.map.0"), path.toString());
            LOGGER.error(message, ex);
            tasks.put(CapitaTask.READ_JSON, new Response.Failure(message));
            return Optional.empty();
        }

    }

    public Response setModel(CapitaModel model) {
        // The path is built from getName() of the tree path; if that name is relative, it resolves
        // against the process working directory.
        Path modelPath = Paths.get(treePathFactory.create(modelName).getName());
        try {
            // The old file is deleted before writing, so if the write below fails, no model file
            // remains at that path.
            fileService.deleteIfExists(modelPath);
            // The empty OpenOption array passes no extra options to the write.
            fileService.write(modelPath, objectMapper.writeValueAsBytes(model), new OpenOption[0]);
            LOGGER.info(strRes.format("json.updated.disk.0", modelName));
            return new Response.Success(modelPath.toString());
        } catch (IOException ex) {
            String message = MessageFormat.format(strRes.getString("json.failed.create.0"), modelPath.toString());
            LOGGER.error(message, ex);
            return new Response.Failure(message);
        }
    }

    /**
     * Produces the same bytes that setModel writes, without touching the disk.
     */
    public byte[] toBytes(CapitaModel model) throws IOException {
        return objectMapper.writeValueAsBytes(model);
    }

    public void removeModel() throws IOException {
        Path modelPath = Paths.get(treePathFactory.create(modelName).getName());
        try {
            fileService.deleteIfExists(modelPath);
            LOGGER.debug(MessageFormat.format(strRes.getString("json.delete.0"), modelName));
        } catch (IOException ex) {
            String message = MessageFormat.format(strRes.getString("json.failed.delete.0"), modelName);
            LOGGER.error(message, ex);
            // The original exception is logged above, and the thrown exception carries the
            // localised message.
            throw new IOException(message);
        }
    }
}
