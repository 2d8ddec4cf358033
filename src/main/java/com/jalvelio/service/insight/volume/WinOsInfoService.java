/*
 * Collects Windows volume and system details through a SystemInfoProvider taken from a freshly
 * created SystemInfoService, which each public method opens and closes with try-with-resources.
 * Both paths first ask which commands the provider can run, then get matching command text from
 * WinSystemInfoCalls. The volume path parses a JSON array of disk models, keeps fixed drives and
 * numbers them, then appends the configured network shares. The system info path runs five
 * separate queries that each fill one field of a DataStoreSystemInfo builder.
 */
package com.jalvelio.service.insight.volume;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.config.WindowsCondition;
import com.jalvelio.dto.system.WindowsDiskSystemInfoModel;
import com.jalvelio.service.insight.OsInfoScanAnalysisService;
import com.jalvelio.service.insight.index.models.DataStoreAgentVolumeIndexRecord;
import com.jalvelio.service.insight.index.models.DataStoreSystemInfo;
import com.jalvelio.service.system.DriveType;
import com.jalvelio.service.system.SystemInfoProvider;
import com.jalvelio.service.system.SystemInfoProviderService;
import com.jalvelio.service.system.SystemInfoService;
import com.jalvelio.service.system.SystemInfoServiceFactory;
import com.jalvelio.service.system.SystemInfoType;
import com.jalvelio.service.system.utils.WinSystemInfoCalls;
import com.jalvelio.service.system.utils.WinSystemInfoUtils;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.talrotro.shared.util.StringUtil;
import com.talrotro.telemetry.TelemetrySession;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

/**
 * Registered only when WindowsCondition matches, and marked primary so it is chosen over other
 * OsInfoScanAnalysisService beans, such as EmptyOsInfoService, when several exist.
 */
@Component
@Primary
@Conditional(WindowsCondition.class)
public class WinOsInfoService implements OsInfoScanAnalysisService {

  private static final Logger LOGGER = LoggerFactory.getLogger(WinOsInfoService.class);
  /**
   * Used only as the name shown in the JSON mapping error message; no file with this name is read
   * or written here.
   */
  private static final String DISK_INFO = "indexDiskInfo.json";

  private final SystemInfoServiceFactory systemInfoServiceFactory;
  private final StringResource strRes;
  private final ObjectMapper objectMapper;

  @Autowired
  public WinOsInfoService(SystemInfoServiceFactory systemInfoServiceFactory, StringResource strRes,
      ObjectMapper objectMapper) {
    this.systemInfoServiceFactory = systemInfoServiceFactory;
    this.strRes = strRes;
    this.objectMapper = objectMapper;
  }

  @Override
  public Collection<DataStoreAgentVolumeIndexRecord> getLocalVolumeInfo(CancellationToken cancellationToken,
      Collection<String> configuredNetworkShares, TelemetrySession telemetrySession)
      throws VolumeInfoException {
    // One counter numbers local drives first and then network shares, so ids are unique across the
    // result: with two fixed drives the locals get 0 and 1 and the first share gets 2. A
    // VolumeInfoException from the local lookup propagates before any share is added.
    List<DataStoreAgentVolumeIndexRecord> records = new ArrayList<>();
    AtomicInteger volumeId = new AtomicInteger(0);
    getLocalVolumeInfo(cancellationToken, telemetrySession).map((model) -> mapRecord(model, volumeId))
        .forEach(records::add);
    configuredNetworkShares.stream().map((name) -> mapNetworkRecord(name, volumeId))
        .forEach(records::add);
    return records;
  }

  @Override
  public DataStoreSystemInfo getSystemInfo(CancellationToken cancellationToken,
      TelemetrySession telemetrySession) {
    DataStoreSystemInfo.Builder builder = new DataStoreSystemInfo.Builder();
    // Each part is read on its own; a missing command or a failed call leaves only that field
    // unset.
    try (SystemInfoService systemInfoService = systemInfoServiceFactory.create()) {
      SystemInfoProvider systemInfoProvider =
          systemInfoService.getSystemInfoProvider(cancellationToken, telemetrySession);
      // The available commands and modules decide which command text each WinSystemInfoCalls
      // method returns; an empty Optional from it means there is no usable command for that part.
      List<String> availableCommands =
          WinSystemInfoUtils.getAvailableCommands(systemInfoProvider, strRes, objectMapper);
      List<String> availableModules =
          WinSystemInfoUtils.getAvailableModules(systemInfoProvider, strRes, objectMapper);

      readInfo(systemInfoProvider, WinSystemInfoCalls.installedApplications(availableCommands),
          SystemInfoType.INSTALLED_SOFTWARE, builder::installedApplications);
      readInfo(systemInfoProvider, WinSystemInfoCalls.enabledFeatures(availableCommands, availableModules),
          SystemInfoType.ENABLED_FEATURES, builder::enabledFeatures);
      readInfo(systemInfoProvider, WinSystemInfoCalls.hotFixes(availableCommands),
          SystemInfoType.HOT_FIXES, builder::hotFixes);
      readInfo(systemInfoProvider, WinSystemInfoCalls.osInfo(availableCommands),
          SystemInfoType.OS_INFO, builder::osInfo);
      // The updates query is wrapped without a check, so it does not depend on the
      // available-command list.
      readInfo(systemInfoProvider, Optional.of(WinSystemInfoCalls.updates()),
          SystemInfoType.SYSTEM_UPDATES, builder::updates);
    }
    return builder.build();
  }

  /**
   * Runs one query and passes its output, decoded as UTF-8, to the builder setter. A missing
   * command only logs a warning, an empty result leaves the setter uncalled, and a
   * CommandException is logged and swallowed, so one failed part never stops the others.
   */
  private void readInfo(SystemInfoProvider systemInfoProvider, Optional<String> command,
      SystemInfoType systemInfoType, Consumer<String> target) {
    if (command.isEmpty()) {
      LOGGER.warn(strRes.getString("analysis.win32.command.not.present"));
      return;
    }
    try {
      systemInfoProvider.getInfo(command.get(), systemInfoType)
          .map((bytes) -> new String(bytes, StandardCharsets.UTF_8))
          .ifPresent(target);
    } catch (SystemInfoProviderService.CommandException ex) {
      LOGGER.error(strRes.getString("analysis.win32.command.error"), ex);
    }
  }

  /**
   * Unlike readInfo, a missing disk command or a failed call ends the lookup with a
   * VolumeInfoException, since no volume list can be built without this output.
   */
  private Stream<WindowsDiskSystemInfoModel> getLocalVolumeInfo(CancellationToken cancellationToken,
      TelemetrySession telemetrySession)
      throws VolumeInfoException {
    try (SystemInfoService systemInfoService = systemInfoServiceFactory.create()) {
      SystemInfoProvider systemInfoProvider =
          systemInfoService.getSystemInfoProvider(cancellationToken, telemetrySession);

      List<String> availableCommands =
          WinSystemInfoUtils.getAvailableCommands(systemInfoProvider, strRes, objectMapper);
      Optional<String> diskInfoCommand = WinSystemInfoCalls.diskInfo(availableCommands);
      if (diskInfoCommand.isEmpty()) {
        throw new VolumeInfoException(strRes.getString("analysis.win32.command.not.present"));
      }

      try {
        Optional<byte[]> info = systemInfoProvider.getInfo(diskInfoCommand.get(), SystemInfoType.INDEX_INFO);
        // Keeps only models whose drive type is set and parses to the fixed-drive code, so
        // removable, network and untyped drives are dropped before the records are numbered.
        return mapModels(info)
        .filter((model) -> !StringUtil.isNullOrEmpty(model.getDriveType())
            && Integer.parseInt(model.getDriveType()) == DriveType.FIXED.getDriveType());
      } catch (SystemInfoProviderService.CommandException ex) {
        String errorMessage = strRes.getString("analysis.win32.command.error");
        LOGGER.error(errorMessage, ex);
        throw new VolumeInfoException(errorMessage);
      }
    }
  }

  /**
   * Parses the raw bytes as a JSON array of disk models. An empty Optional gives an empty stream.
   * A parse failure is logged, and the lambda's null turns the Optional empty, so it also yields
   * an empty stream instead of an exception. distinct drops models that are equal under their
   * equals method.
   */
  private Stream<WindowsDiskSystemInfoModel> mapModels(Optional<byte[]> info) {
    return info
        .map((bytes) -> {
          try {
            return objectMapper.readValue(bytes, WindowsDiskSystemInfoModel[].class);
          } catch (IOException ex) {
            LOGGER.error(strRes.format("json.failed.map.0", DISK_INFO), ex);
            return null;
          }
        })
        .map(Arrays::asList)
        .stream()
        .flatMap((list) -> list.stream()
            .distinct());
  }

  /**
   * Used space is derived as capacity minus free space, so capacity 500 and free 200 give 300
   * used. The display name is the drive letter, or the model name when the letter is null or
   * empty.
   */
  private DataStoreAgentVolumeIndexRecord mapRecord(WindowsDiskSystemInfoModel model, AtomicInteger volumeId) {
    String driveLetter = model.getDriveLetter();
    return new DataStoreAgentVolumeIndexRecord(volumeId.getAndIncrement(), model.isSystemVolume(),
        model.isBootVolume(), model.getFileSystem(), model.getCapacityBytes(),
        model.getCapacityBytes() - model.getFreeSpaceBytes(), model.getFreeSpaceBytes(),
        Strings.isNullOrEmpty(driveLetter) ? model.getName() : driveLetter,
        DataStoreAgentVolumeIndexRecord.VolumeType.LOCAL);
  }

  /**
   * A network record carries only the next id and the share name as given, typed NETWORK.
   */
  private DataStoreAgentVolumeIndexRecord mapNetworkRecord(String networkShare, AtomicInteger volumeId) {
    return new DataStoreAgentVolumeIndexRecord(volumeId.getAndIncrement(), networkShare,
        DataStoreAgentVolumeIndexRecord.VolumeType.NETWORK);
  }

}
