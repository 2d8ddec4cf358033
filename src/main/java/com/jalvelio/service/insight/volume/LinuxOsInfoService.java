/*
 * Builds the volume list on Linux by running df through ShellProcessor twice, once over all local
 * filesystems and once for the filesystem holding /boot. Records whose mount points appear in the
 * second run are marked as boot volumes, and each configured network share is then appended as a
 * NETWORK record. One AtomicInteger hands out volume ids across both df runs and the network
 * shares, so ids follow call order. Any failure of a df run is logged and surfaces as
 * VolumeInfoException; system info is not collected.
 */
package com.jalvelio.service.insight.volume;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.shell.ShellProcessor;
import com.jalvelio.config.LinuxCondition;
import com.jalvelio.service.insight.OsInfoScanAnalysisService;
import com.jalvelio.service.insight.index.models.DataStoreAgentVolumeIndexRecord;
import com.jalvelio.service.insight.index.models.DataStoreSystemInfo;
import com.talrotro.telemetry.TelemetrySession;

import java.util.ArrayList;
import java.util.Arrays;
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
@Conditional(value = LinuxCondition.class)
public class LinuxOsInfoService implements OsInfoScanAnalysisService {

    private static final Logger LOGGER = LoggerFactory.getLogger(LinuxOsInfoService.class);

    private final StringResource strRes;
    private final ShellProcessor shellProcessor;
    /**
     * Prefix read once from the string resources and passed as the first argument of every shell
     * call.
     */
    private final String key;

    @Autowired
    public LinuxOsInfoService(StringResource strRes,
                              ShellProcessor shellProcessor) {
        this.strRes = strRes;
        this.shellProcessor = shellProcessor;
        this.key = strRes.getString("system.info.prefix");
    }

    @Override
    public Collection<DataStoreAgentVolumeIndexRecord> getLocalVolumeInfo(CancellationToken cancellationToken,
                                                                          Collection<String> configuredNetworkShares,
                                                                          TelemetrySession telemetrySession) throws VolumeInfoException {
        List<DataStoreAgentVolumeIndexRecord> records = new ArrayList<>();
        // Shared counter, which the /boot run also draws from. With three local filesystems and
        // one share, the locals get 0 to 2, the /boot line takes 3 and is discarded, and the share
        // gets 4.
        AtomicInteger volumeId = new AtomicInteger(0);

        Collection<DataStoreAgentVolumeIndexRecord> mountList = getMounts(volumeId, getDiskInfoCommand());
        Collection<DataStoreAgentVolumeIndexRecord> bootMountList = getMounts(volumeId, getBootCommand());
        setBootMounts(mountList, bootMountList);

        records.addAll(mountList);
        configuredNetworkShares.stream()
                .map(name -> mapNetworkRecord(name, volumeId))
                .forEach(records::add);

        return records;
    }

    @Override
    public DataStoreSystemInfo getSystemInfo(CancellationToken cancellationToken, TelemetrySession telemetrySession) {
        // system info collection is not supported on linux
        return new DataStoreSystemInfo.Builder().build();
    }

    /**
     * Marks records in place by exact mount-point match; if /boot is not its own filesystem, df
     * reports the root filesystem for it, so the record mounted at / becomes the boot volume.
     */
    private void setBootMounts(Collection<DataStoreAgentVolumeIndexRecord> mountList,
                               Collection<DataStoreAgentVolumeIndexRecord> bootMountList) {
        mountList.stream()
                .filter(record -> bootMountList.stream()
                        .anyMatch(bootMount -> bootMount.getMountPoint().equals(record.getMountPoint())))
                .forEach(bootMount -> bootMount.setBootVolume(true));
    }

    private Collection<DataStoreAgentVolumeIndexRecord> getMounts(AtomicInteger volumeId, String... command)
            throws VolumeInfoException {
        // skip(1) drops the df header line, and try-with-resources closes the output stream. Any
        // exception, including a parse error in a single line, fails the whole run; the cause is
        // logged and only the message goes into VolumeInfoException.
        try (Stream<String> lines = shellProcessor.process(key, command).lines()) {
            return lines
                    .skip(1)
                    .map(line -> mapToIndexRecord(line, volumeId.getAndIncrement()))
                    .collect(Collectors.toList());
        } catch (Exception ex) {
            String errMsg = strRes.getString("analysis.linux.command.error");
            LOGGER.error(errMsg, ex);
            throw new VolumeInfoException(errMsg);
        }
    }

    private String[] getDiskInfoCommand() {
        // df (disk filesystem) - lTPB 1
        // l - local filesystems only, -T print fs type, -P posix mode, -B 1 bytes only
        // x - file system types to exclude, can come multiple times.

        return new String[]{
                "df",
                "-lTPB", "1",
                "-x", "tmpfs",
                "-x", "devtmpfs",
                "-x", "squashfs",
                "-x", "iso9660",
                "-x", "overlay"
        };
    }

    /**
     * Same df options with /boot as the operand, so df prints only the header and the filesystem
     * containing /boot.
     */
    private String[] getBootCommand() {
        List<String> diskInfo = new ArrayList<>(Arrays.asList(getDiskInfoCommand()));
        diskInfo.add("/boot");

        return diskInfo.toArray(new String[0]);
    }

    // params [Filesystem, Type, Size, Used, Avail, Use%, Mounted]
    private DataStoreAgentVolumeIndexRecord mapToIndexRecord(String outputLine, int volumeId) {
        // Example: "/dev/sda1 ext4 1000 400 500 45% /" gives used 400, free 500 and a total of
        // 900, since the Size column is not read; a "-" in Used or Avail counts as 0.
        String[] fileSystemAttributes = outputLine.split("\\s+");
        long usedCapacityBytes = fileSystemAttributes[3].equals("-") ? 0 : Long.parseLong(fileSystemAttributes[3]);
        long freeCapacityBytes = fileSystemAttributes[4].equals("-") ? 0 : Long.parseLong(fileSystemAttributes[4]);

        // total capacity is taken as used + free
        return new DataStoreAgentVolumeIndexRecord(volumeId,
                false,
                false,
                fileSystemAttributes[1],
                usedCapacityBytes + freeCapacityBytes,
                usedCapacityBytes,
                freeCapacityBytes,
                fileSystemAttributes[6],
                DataStoreAgentVolumeIndexRecord.VolumeType.LOCAL);
    }

    private DataStoreAgentVolumeIndexRecord mapNetworkRecord(String networkShare, AtomicInteger volumeId) {
        // Takes the next id from the shared counter, so shares are numbered after every id used by
        // the df runs.
        return new DataStoreAgentVolumeIndexRecord(volumeId.getAndIncrement(), networkShare,
                DataStoreAgentVolumeIndexRecord.VolumeType.NETWORK);
    }
}
