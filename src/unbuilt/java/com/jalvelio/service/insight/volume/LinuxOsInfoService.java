/*
 * Builds the local volume list on Linux by running df through ShellProcessor twice, once for all
 * local filesystems and once for the filesystem holding /boot, and flags matching mount points as
 * boot volumes. Each df output line after the header becomes one record, numbered from a counter
 * that the network shares continue. Any failure while reading or parsing command output becomes a
 * VolumeInfoException.
 */
package com.jalvelio.service.insight.volume;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.shell.ShellProcessor;
import com.jalvelio.config.LinuxCondition;
import com.jalvelio.service.insight.OsInfoScanAnalysisService;
import com.jalvelio.service.insight.index.models.VolumeRecord;
import com.talrotro.telemetry.TelemetrySession;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

/**
 * Uses the linux df command to get disk info.
 */
@Component
@Primary
@Conditional(LinuxCondition.class)
public class LinuxOsInfoService implements OsInfoScanAnalysisService {

  private static final Logger LOGGER = LoggerFactory.getLogger(LinuxOsInfoService.class);
  private final StringResource strRes;
  private final ShellProcessor shellProcessor;
  /**
   * Prefix passed to every ShellProcessor call, read once from the string resources at
   * construction.
   */
  private final String key;

  @Autowired
  public LinuxOsInfoService(StringResource strRes, ShellProcessor shellProcessor) {
    this.strRes = strRes;
    this.shellProcessor = shellProcessor;
    this.key = strRes.getString("system.info.prefix");
  }

  /**
   * The telemetry session is required by the interface but not used here.
   */
  @Override
  public Collection<VolumeRecord> getLocalVolumeInfo(CancellationToken cancellationToken,
      Collection<String> configuredNetworkShares, TelemetrySession telemetrySession)
      throws VolumeInfoException {
    // The boot query's records also take ids from this counter, so with three local mounts and one
    // boot row the network shares start at 4. The boot records are used only for matching and then
    // dropped.
    AtomicInteger volumeId = new AtomicInteger(0);
    Collection<VolumeRecord> mountList = getMounts(volumeId, getDiskInfoCommand());
    Collection<VolumeRecord> bootMountList = getMounts(volumeId, getBootCommand());
    setBootMounts(mountList, bootMountList);
    List<VolumeRecord> records = new ArrayList<>(mountList);
    configuredNetworkShares.stream().map((name) -> mapNetworkRecord(name, volumeId))
        .forEach(records::add);

    return records;
  }

  /**
   * Marks every volume whose mount point also appears in the df output for /boot as a boot
   * volume.
   *
   * @param mountList     collection of local mounts
   * @param bootMountList collection with only the mount holding /boot in it
   */
  private void setBootMounts(Collection<VolumeRecord> mountList,
      Collection<VolumeRecord> bootMountList) {
    mountList.stream().filter((vol) -> bootMountList.stream()
        .anyMatch((bootMount) -> bootMount.getMountPoint().equals(vol.getMountPoint())))
        .forEach((bootMount) -> bootMount.setBootVolume(true));
  }

  /**
   * The first df line is the column header and is skipped. Any exception, including a number parse
   * failure inside the mapping, is logged and rethrown as VolumeInfoException; toList runs inside
   * the try, so the reader is still open while the lines are mapped.
   */
  private Collection<VolumeRecord> getMounts(AtomicInteger volumeId, String... command)
      throws VolumeInfoException {
    try (BufferedReader lines = shellProcessor.process(key, command)) {
      var output = lines.lines().skip(1);
      return output.map((line) -> mapToIndexRecord(line, volumeId.getAndIncrement())).toList();
    } catch (Exception ex) {
      String errMsg = strRes.getString("analysis.linux.command.error");
      LOGGER.error(errMsg, ex);
      throw new VolumeInfoException(errMsg);
    }
  }
  

  /**
   * -l limits output to local filesystems, -T adds the type column, -P keeps each filesystem on
   * one line, and -B 1 reports sizes in bytes; each -x excludes one filesystem type.
   */
  private String[] getDiskInfoCommand() {
    return new String[]{"df", "-lTPB", "1", "-x", "tmpfs", "-x", "devtmpfs", "-x", "squashfs",
        "-x", "iso9660", "-x", "overlay"};
  }
  
  /**
   * Adding a path makes df report only the filesystem that contains /boot, with the same columns.
   */
  private String[] getBootCommand() {
    List<String> diskInfo = new ArrayList<>(Arrays.asList(getDiskInfoCommand()));
    diskInfo.add("/boot");
    return diskInfo.toArray(new String[0]);
  }

  private VolumeRecord mapToIndexRecord(String outputLine, int volumeId) {
    // the mount point is the last column and may contain spaces
    String[] fileSystemAttributes = outputLine.split("\\s+", 7);
    // The columns are source, type, total, used, available, percent and mount point, and a "-" in
    // used or available counts as 0. Total is rebuilt as used plus available: "/dev/sda1 ext4 100
    // 40 60 40% /my disk" gives type ext4, total 100 and mount point "/my disk".
    long usedCapacityBytes =
        fileSystemAttributes[3].equals("-") ? 0 : Long.parseLong(fileSystemAttributes[3]);
    long freeCapacityBytes =
        fileSystemAttributes[4].equals("-") ? 0 : Long.parseLong(fileSystemAttributes[4]);
    
    return new VolumeRecord(volumeId, false, false,
        fileSystemAttributes[1], usedCapacityBytes + freeCapacityBytes, usedCapacityBytes,
        freeCapacityBytes, fileSystemAttributes[6], VolumeRecord.VolumeType.LOCAL);
  }

  private VolumeRecord mapNetworkRecord(String networkShare, AtomicInteger volumeId) {
    return new VolumeRecord(volumeId.getAndIncrement(), networkShare,
        VolumeRecord.VolumeType.NETWORK);
  }

}
