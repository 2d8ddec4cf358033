/*
 * Stores the user exclusions model as JSON in a file named ExclusionsMetaInfo.MODEL_NAME, given
 * either that file's path or the directory that holds it. getModel reads and deserializes the file
 * or, when the file is absent, asks the legacy converter for a model and saves any result so the
 * conversion does not repeat. setModel replaces the file, save wraps it so failures are logged
 * rather than thrown, and getBytes re-serializes the loaded model.
 */
package com.jalvelio.service.exclusion;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.dto.exclusions.UserExclusionsModel;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
class ExclusionsIOService {

  private static final Logger LOGGER = LoggerFactory.getLogger(ExclusionsIOService.class);
  private final FileService fileService;
  private final StringResource strRes;
  private final ObjectMapper objectMapper;
  private final ExclusionsLegacyConverter exclusionsLegacyConverter;

  @Autowired
  ExclusionsIOService(
      FileService fileService,
      StringResource strRes,
      ObjectMapper objectMapper,
      ExclusionsLegacyConverter exclusionsLegacyConverter
  ) {
    this.strRes = strRes;
    this.fileService = fileService;
    this.objectMapper = objectMapper;
    this.exclusionsLegacyConverter = exclusionsLegacyConverter;
  }

  public Optional<UserExclusionsModel> getModel(Path path) {
    Path modelPath = resolveExclusionsModelPath(path);
    try {
      // With no model file, the legacy converter's result, if any, is written to disk before being
      // returned.
      if (!fileService.exists(modelPath)) {
        Optional<UserExclusionsModel> convertedUserExclusionsModel = exclusionsLegacyConverter.convert();
        convertedUserExclusionsModel.ifPresent(convertedModel -> save(convertedModel, modelPath));

        return convertedUserExclusionsModel;
      } else {
        final byte[] bytes = fileService.readAllBytes(modelPath);
        UserExclusionsModel model = objectMapper.readValue(bytes, UserExclusionsModel.class);

        return Optional.of(model);
      }
    } catch (IOException ex) {
      // A read or JSON mapping failure is logged and yields an empty result, so callers fall back
      // to their defaults.
      LOGGER.error(strRes.format("json.failed.map.0", modelPath.toString()), ex);
    }
    return Optional.empty();
  }

  public void setModel(UserExclusionsModel model, Path path) throws IOException {
    Path modelPath = resolveExclusionsModelPath(path);

    // The existing file is deleted before the new bytes are written.
    fileService.deleteIfExists(modelPath);
    fileService.write(modelPath, objectMapper.writeValueAsBytes(model));
    LOGGER.info(strRes.format("json.updated.disk.0", ExclusionsMetaInfo.MODEL_NAME));
  }

  /**
   * Called from getModel with the already-resolved path, which resolveExclusionsModelPath leaves
   * unchanged.
   */
  void save(UserExclusionsModel model, Path path) {
    try {
      setModel(model, path);
    } catch (IOException ex) {
      LOGGER.error(strRes.format("json.failed.create.0", resolveExclusionsModelPath(path)), ex);
    }
  }

  public Optional<byte[]> getBytes(Path path) {
    // Optional.map turns the null returned on a serialization failure into an empty Optional.
    return getModel(path).map(model -> {
      try {
        return objectMapper.writeValueAsBytes(model);
      } catch (JsonProcessingException ex) {
        LOGGER.error(MessageFormat.format(strRes.getString("json.failed.bytes.0"), ExclusionsMetaInfo.MODEL_NAME), ex);
        return null;
      }
    });
  }

  /**
   * "/cfg" resolves to "/cfg/ExclusionsModel.json", while "/cfg/ExclusionsModel.json" is returned
   * unchanged.
   */
  private Path resolveExclusionsModelPath(Path path) {
    Path filename = path.getFileName();

    // getFileName returns null for a root or empty path, which cannot hold the model file.
    if (filename == null) {
      throw new IllegalStateException("Exclusions model path contains a null element");
    }

    return filename.endsWith(ExclusionsMetaInfo.MODEL_NAME) ? path : path.resolve(ExclusionsMetaInfo.MODEL_NAME);
  }
}
