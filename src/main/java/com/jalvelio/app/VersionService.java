/*
 * Reads and writes a JSON file in the config directory that records the client version and the
 * storage platform protocol version, and exposes it as a meta-data source. createModel writes the
 * current versions from ApplicationInfo, and getModel reads them back, falling back to the current
 * versions when the file is missing or unreadable. The meta-data hooks report support only while
 * the file exists. metaData hands its raw bytes out under a tree path built from the file name,
 * and getModelFromMeta looks up that same key to parse them again.
 */
package com.jalvelio.app;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.config.ConfigPath;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.meta.MetaDataItem;
import com.jalvelio.common.meta.MetaDataService;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.dto.app.VersionInfo;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.app.ApplicationInfo;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionService implements MetaDataService {
  private static final Logger LOGGER = LoggerFactory.getLogger(VersionService.class);

  private final FileService fileService;
  private final TreePathFactory treePathFactory;
  private final ApplicationInfo applicationInfo;
  private final ObjectMapper objectMapper;

  private final Path modelPath;
  private final StringResource strRes;

  public VersionService(
      final FileService fileService,
      final TreePathFactory treePathFactory,
      final ApplicationInfo applicationInfo,
      final ObjectMapper objectMapper,
      final ConfigPath configPath,
      final StringResource strRes) {
    this.fileService = fileService;
    this.treePathFactory = treePathFactory;
    this.applicationInfo = applicationInfo;
    this.objectMapper = objectMapper;

    // The file lives directly under the config path, so every existence check, read and write goes
    // to this one location.
    this.modelPath = configPath.resolve(VersionMetaInfo.MODEL_NAME);
    this.strRes = strRes;
  }

  public boolean modelExist() {
    return fileService.exists(modelPath);
  }

  public void createModel() {
    try {
      final VersionInfo versionInfo = createVersionInfo();
      fileService.write(modelPath, objectMapper.writeValueAsBytes(versionInfo));
    } catch (final IOException ex) {
      // A failed serialization or write is only logged, so callers cannot tell from this method
      // whether the file now exists; modelExist is the way to check.
      LOGGER.error(strRes.format("could.not.save.0.1", VersionMetaInfo.MODEL_NAME, ex.getMessage()), ex);
    }
  }

  private VersionInfo createVersionInfo() {
    return new VersionInfo(applicationInfo.getLongClientVersion(), applicationInfo.getStoragePlatformProtocolVersion());
  }

  @Override
  public boolean isSupported() {
    return modelExist();
  }

  @Override
  public List<MetaDataItem> metaData(final CancellationToken cancellationToken) {
    // Yields an empty list when the file is absent or cannot be read, and otherwise a single item
    // whose key matches the lookup in getModelFromMeta.
    return getModelBytes()
        .map(bytes -> new MetaDataItem(treePathFactory.create(VersionMetaInfo.MODEL_NAME), bytes))
        .map(Collections::singletonList)
        .orElse(Collections.emptyList());
  }

  @Override
  public boolean isEnabled(final SettingStore settingStore) {
    return modelExist();
  }

  @Override
  public void restoreMetaData(final Map<TreePath, byte[]> metaData) {
    // Nothing to restore.
  }

  /**
   * Returns empty both when the key is absent and when the bytes fail to parse, because
   * mapVersionInfo returns null and Optional.map turns that into empty.
   */
  public Optional<VersionInfo> getModelFromMeta(final Map<TreePath, byte[]> metaData) {
    return Optional.ofNullable(metaData.get(treePathFactory.create(VersionMetaInfo.MODEL_NAME)))
        .map(this::mapVersionInfo);
  }

  public VersionInfo getModel() {
    // There are three fallback cases: a missing file, a read error, or a parse error. In each one
    // the value from createVersionInfo is returned, so the result is never null.
    return getModelBytes().map(this::mapVersionInfo).orElseGet(this::createVersionInfo);
  }

  private VersionInfo mapVersionInfo(final byte[] bytes) {
    try {
      return objectMapper.readValue(bytes, VersionInfo.class);
    } catch (final IOException ex) {
      LOGGER.error(MessageFormat.format(strRes.getString("json.failed.map.0"), VersionMetaInfo.MODEL_NAME), ex);
      // Callers rely on null here, which the Optional.map in getModel and getModelFromMeta
      // converts to an empty result.
      return null;
    }
  }

  private Optional<byte[]> getModelBytes() {
    try {
      if (!modelExist()) {
        return Optional.empty();
      }
      // The file may vanish between the exists check and the read; the resulting IOException is
      // logged and treated as absent.
      return Optional.of(fileService.readAllBytes(modelPath));
    } catch (final IOException ex) {
      LOGGER.error(MessageFormat.format(strRes.getString("json.failed.map.0"), VersionMetaInfo.MODEL_NAME), ex);
      return Optional.empty();
    }
  }
}
