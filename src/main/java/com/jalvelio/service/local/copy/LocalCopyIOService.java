/*
 * Reads and writes a LocalCopyModel as JSON at one fixed path, using FileService for disk access
 * and Jackson for mapping. getModel returns empty both when the file is absent and when reading or
 * mapping fails, logging only the failure case. setModel writes the current model over any earlier
 * file and lets IO failures reach the caller. toBytes serializes without touching disk and reports
 * failure as an empty result.
 */
package com.jalvelio.service.local.copy;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.dto.localcopy.LocalCopyModel;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handle IO for the {@link LocalCopyModel}.
 */
public class LocalCopyIOService {
    private static final Logger LOGGER = LoggerFactory.getLogger(LocalCopyIOService.class);

    private final ObjectMapper objectMapper;
    private final FileService fileService;
    private final StringResource strRes;
    private final String modelName;
    private final Path localCopyModelPath;

    public LocalCopyIOService(ObjectMapper objectMapper, FileService fileService, StringResource strRes, String modelName,
                              Path localCopyModelPath) {
        this.objectMapper = objectMapper;
        this.fileService = fileService;
        this.strRes = strRes;
        this.modelName = modelName;
        this.localCopyModelPath = localCopyModelPath;
    }

    /**
     * The existence check comes first so that a missing file gives an empty result without an
     * error log. Jackson's JsonProcessingException is an IOException, so malformed JSON lands in
     * the same catch as read failures.
     */
    public Optional<LocalCopyModel> getModel() {
        try {
            if (!fileService.exists(localCopyModelPath)) {
                return Optional.empty();
            }
            byte[] bytes = fileService.readAllBytes(localCopyModelPath);
            LocalCopyModel model = objectMapper.readValue(bytes, LocalCopyModel.class);
            return Optional.of(model);
        } catch (IOException ex) {
            String message = MessageFormat.format(strRes.getString("json.failed.map.0"), localCopyModelPath.toString());
            LOGGER.error(message, ex);
            return Optional.empty();
        }
    }

    public void setModel(LocalCopyModel model) throws IOException {
        // The old file is deleted before the new bytes are written. If the write then fails, the
        // exception propagates and getModel afterwards finds no file and returns empty.
        fileService.deleteIfExists(localCopyModelPath);
        fileService.write(localCopyModelPath, objectMapper.writeValueAsBytes(model));
        LOGGER.info(strRes.format("json.updated.disk.0", modelName));
    }

    /**
     * Serialization failures are logged with the model name and turned into an empty Optional
     * rather than thrown.
     */
    public Optional<byte[]> toBytes(LocalCopyModel model) {
        try {
            return Optional.of(objectMapper.writeValueAsBytes(model));
        } catch (JsonProcessingException ex) {
            LOGGER.error(MessageFormat.format(strRes.getString("json.failed.bytes.0"), modelName), ex);
        }
        return Optional.empty();
    }
}
