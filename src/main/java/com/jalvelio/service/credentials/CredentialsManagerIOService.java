/*
 * Stores the credentials model in one encrypted file named by modelName. The plain content is a
 * single version byte followed by the model's JSON. Reads return an empty result when the file is
 * missing or when reading, decrypting or JSON mapping fails, and log the failure. Writes serialize
 * and encrypt first, then replace the file. The public overloads take the key from
 * SettingsKeyFactory, while the package-private ones accept an explicit key.
 */
package com.jalvelio.service.credentials;

import com.jalvelio.common.Memory;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.security.SettingsKeyFactory;
import com.jalvelio.security.SettingsProtectionService;
import com.jalvelio.service.credentials.model.CredentialsManagerModel;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CredentialsManagerIOService {

  private static final Logger LOGGER = LoggerFactory.getLogger(CredentialsManagerIOService.class);
  /**
   * Written as the first plain byte on every save. On load that byte is read and skipped before
   * JSON parsing.
   */
  private static final byte VERSION_NUMBER = 1;

  private final StringResource strRes;
  private final ObjectMapper objectMapper;
  private final FileService fileService;
  private final String modelName;
  private final SettingsKeyFactory settingsKeyFactory;
  private final SettingsProtectionService settingsProtectionService;

  CredentialsManagerIOService(ObjectMapper objectMapper,
      FileService fileService,
      StringResource strRes,
      String modelName,
      SettingsKeyFactory settingsKeyFactory,
      SettingsProtectionService settingsProtectionService) {
    this.objectMapper = objectMapper;
    this.fileService = fileService;
    this.strRes = strRes;
    this.modelName = modelName;
    this.settingsKeyFactory = settingsKeyFactory;
    this.settingsProtectionService = settingsProtectionService;
  }

  public void reset() throws IOException {
    // As a relative path, the model name resolves against the working directory. After a reset,
    // getModel returns empty until setModel writes again.
    fileService.deleteIfExists(Paths.get(modelName));
  }

  public Optional<CredentialsManagerModel> getModel() {
    final String key = settingsKeyFactory.getKey();
    return getModel(key);
  }

  Optional<CredentialsManagerModel> getModel(String key) {
    // Empty when there is no file or it cannot be read. Otherwise the bytes are decrypted and
    // parsed with the given key.
    return getEncryptedBytes().flatMap(bytes -> getCredentialsManagerModel(key, bytes));
  }

  public Optional<CredentialsManagerModel> getCredentialsManagerModel(final String key,
      final byte[] bytes) {
    try {
      byte[] decryptedBytes = settingsProtectionService.getDecryptedData(key, bytes);
      ByteArrayInputStream baos = new ByteArrayInputStream(decryptedBytes);
      byte[] tmpBytes = new byte[1];
      // Consumes the version byte. Empty decrypted data fails this check with
      // IllegalStateException, which the catch below does not cover, so it reaches the caller.
      Preconditions.checkState(baos.read(tmpBytes, 0, 1) == 1);
      // Holds the rest of the data: 10 decrypted bytes leave 9 bytes of JSON.
      tmpBytes = Memory.newByteArray(decryptedBytes.length - 1);
      // A ByteArrayInputStream read returns everything remaining when the array fits exactly, so
      // this count matches unless the stream is short.
      Preconditions.checkState(baos.read(tmpBytes) == (decryptedBytes.length - 1),
          "Could not read expected number of bytes");
      CredentialsManagerModel model = objectMapper.readValue(tmpBytes,
          CredentialsManagerModel.class);
      return Optional.of(model);
    } catch (IOException | NoSuchAlgorithmException ex) {
      String msg = MessageFormat.format(strRes.getString("json.failed.map.0"), modelName);
      LOGGER.error(msg, ex);
    }
    return Optional.empty();
  }

  public void setModel(CredentialsManagerModel model) throws IOException {
    final String key = settingsKeyFactory.getKey();
    setModel(model, key);
  }

  void setModel(CredentialsManagerModel model, String key) throws IOException {
    final Path path = Paths.get(modelName);

    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    // write(int) keeps only the low eight bits, storing the version as one byte.
    baos.write(VERSION_NUMBER);
    baos.write(objectMapper.writeValueAsBytes(model));
    byte[] bytes;
    try {
      bytes = settingsProtectionService.getEncryptedData(key, baos.toByteArray());
    } catch (NoSuchAlgorithmException ex) {
      // Turns the checked algorithm failure into an unchecked exception; nothing has been deleted
      // at this point.
      throw new RuntimeException(ex);
    }
    // Deletes the old file only once the new bytes are ready, so a failed serialization or
    // encryption keeps it.
    fileService.deleteIfExists(path);
    fileService.write(path, bytes);
    LOGGER.info(strRes.format("json.updated.disk.0", modelName));
  }

  /**
   * Gives the raw encrypted file content. A missing file gives empty without logging, while a read
   * error is logged and also gives empty.
   */
  public Optional<byte[]> getEncryptedBytes() {
    final Path path = Paths.get(modelName);

    try {
      if (fileService.exists(path)) {
        return Optional.of(fileService.readAllBytes(path));
      }
    } catch (IOException ex) {
      LOGGER.error(strRes.format("json.failed.read.0", modelName), ex);
    }
    return Optional.empty();
  }
}
