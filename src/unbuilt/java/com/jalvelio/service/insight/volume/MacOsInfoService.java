package com.jalvelio.service.insight.volume;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.shell.ProcessResult;
import com.jalvelio.common.shell.ShellProcessor;
import com.jalvelio.config.OsxCondition;
import com.jalvelio.service.insight.OsInfoScanAnalysisService;
import com.jalvelio.service.insight.index.models.VolumeRecord;
import com.talrotro.telemetry.TelemetrySession;

import java.io.BufferedReader;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

@Component
@Primary
@Conditional(OsxCondition.class)
public class MacOsInfoService implements OsInfoScanAnalysisService {

  private static final Logger LOGGER = LoggerFactory.getLogger(MacOsInfoService.class);
  private final StringResource strRes;
  private final ShellProcessor shellProcessor;
  private final String key;

  @Autowired
  public MacOsInfoService(StringResource strRes, ShellProcessor shellProcessor) {
    this.strRes = strRes;
    this.shellProcessor = shellProcessor;
    this.key = strRes.getString("system.info.prefix");
  }

  /**
   * The telemetry session is required by the interface but not used here.
   */
  @Override
  public Collection<VolumeRecord> getLocalVolumeInfo(
      CancellationToken cancellationToken,
      Collection<String> configuredNetworkShares,
      TelemetrySession telemetrySession)
      throws VolumeInfoException {
    // Shared so local and network records get one increasing sequence of ids.
    AtomicInteger volumeId = new AtomicInteger(0);
    Collection<VolumeRecord> records =
        getMounts(volumeId, getBootVolumeCommand(), getMountCommand(), getDiskInfoCommand());
    configuredNetworkShares
        .stream()
        .map((name) -> mapNetworkRecord(name, volumeId))
        .forEach(records::add);

    return records;
  }

  /**
   * Reads the local volumes from df, keeping only those whose device appears in the mount output
   * without the "nobrowse" flag. The boot volume is looked up with the mac specific bless command;
   * if that fails the volumes are returned without a boot volume.
   *
   * @return local volume records
   */
  private Collection<VolumeRecord> getMounts(
      AtomicInteger volumeId, String[] bootVolumeCommand, String[] mountCommand,
      String[] diskInfoCommand)
      throws VolumeInfoException {
    String bootVolume = null;
    try {
      // Special exit codes are accepted here so a failing boot lookup gives a warning, not an
      // exception.
      ProcessResult result = shellProcessor.processAllowSpecialExitCodes(key, bootVolumeCommand);
      if (result.getExitCode() == 0) {
        Stream<String> bootLines = result.getOutput().lines();
        // Only the first output line is taken as the boot volume device.
        bootVolume = bootLines.findFirst().orElse(null);
      } else {
        LOGGER.warn(strRes.getString("analysis.mac.boot.volume.warn"));
      }
    } catch (ShellProcessor.ShellProcessException ignored) {
      LOGGER.error(strRes.getString("analysis.linux.command.error"));
    }

    try (
        BufferedReader mountLines = shellProcessor.process(key, mountCommand);
        BufferedReader diskInfoLines = shellProcessor.process(key, diskInfoCommand)
    ) {
      // mounts flagged "nobrowse" are left out
      List<String> validMounts = mountLines.lines().filter((m) -> !m.contains("nobrowse")).toList();
      // Copied into an effectively final variable so the lambda can use it.
      String bVolume = bootVolume;
      return diskInfoLines.lines().skip(1)
          .filter((line) -> {
            String[] attributes = line.split("\\s+");
            String fsDevice = attributes[0];
            // A df line is kept only if some allowed mount line starts with its device, so devices
            // seen only on "nobrowse" mounts are dropped.
            return validMounts.stream().anyMatch(s -> s.startsWith(fsDevice));
          })
          .map((line) -> mapToIndexRecord(line, volumeId.getAndIncrement(),
              bVolume != null && line.startsWith(bVolume)))
          .collect(Collectors.toList());
    } catch (Exception ex) {
      String errMsg = strRes.getString("analysis.linux.command.error");
      LOGGER.error(errMsg, ex);
      throw new VolumeInfoException(errMsg);
    }
  }

  /* 
   * Local volumes only; the mount output is used separately to filter the result.
   */
  private String[] getDiskInfoCommand() {
    return new String[] {"df", "-l"};
  }

  private String[] getMountCommand() {
    return new String[] {"mount"};
  }
  
  /* Returns the volume the running system was booted from. */
  private String[] getBootVolumeCommand() {
    return new String[] {"bless", "--getBoot"};
  }

  private VolumeRecord mapToIndexRecord(String outputLine, int volumeId, boolean bootVolume) {
    // the mount point is the last column and may contain spaces
    String[] fileSystemAttributes = outputLine.split("\\s+", 9);
    // Counts are 512-byte blocks, e.g. 2048 blocks is 1048576 bytes.
    long sizeCapacityBytes = 512L * Long.parseLong(fileSystemAttributes[1]);
    long freeCapacityBytes = 512L * Long.parseLong(fileSystemAttributes[3]);

    return new VolumeRecord(volumeId, false,
        bootVolume,
        fileSystemAttributes[0], sizeCapacityBytes, sizeCapacityBytes - freeCapacityBytes,
        freeCapacityBytes, fileSystemAttributes[8], VolumeRecord.VolumeType.LOCAL);
  }

  private VolumeRecord mapNetworkRecord(String networkShare, AtomicInteger volumeId) {
    return new VolumeRecord(volumeId.getAndIncrement(), networkShare,
        VolumeRecord.VolumeType.NETWORK);
  }
}
