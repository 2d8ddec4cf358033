/*
 * Builds the volume list on macOS from three commands. bless --getBoot names the boot device,
 * mount lists mounts so that devices mounted with nobrowse can be left out, and df -l gives sizes
 * in 512-byte blocks. Each df line whose device starts some kept mount line becomes a LOCAL
 * record, flagged as boot when the line starts with the boot device, and configured network shares
 * are appended as NETWORK records. A failed boot lookup only logs, while a failure in mount or df
 * is logged and thrown as VolumeInfoException.
 */
package com.jalvelio.service.insight.volume;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.shell.ProcessResult;
import com.jalvelio.common.shell.ShellProcessor;
import com.jalvelio.config.OsxCondition;
import com.jalvelio.service.insight.OsInfoScanAnalysisService;
import com.jalvelio.service.insight.index.models.DataStoreAgentVolumeIndexRecord;
import com.jalvelio.service.insight.index.models.DataStoreSystemInfo;
import com.talrotro.telemetry.TelemetrySession;

import java.util.ArrayList;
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
@Conditional(value = OsxCondition.class)
public class MacOsInfoService implements OsInfoScanAnalysisService {

    private static final Logger LOGGER = LoggerFactory.getLogger(MacOsInfoService.class);

    private final StringResource strRes;
    private final ShellProcessor shellProcessor;
    private final String key;

    @Autowired
    public MacOsInfoService(StringResource strRes,
                            ShellProcessor shellProcessor) {
        this.strRes = strRes;
        this.shellProcessor = shellProcessor;
        this.key = strRes.getString("system.info.prefix");
    }

    @Override
    public Collection<DataStoreAgentVolumeIndexRecord> getLocalVolumeInfo(CancellationToken cancellationToken,
                                                                          Collection<String> configuredNetworkShares,
                                                                          TelemetrySession telemetrySession) throws VolumeInfoException {
        // Ids are drawn only for df lines that pass the mount filter, because the filter runs
        // before the map, and network shares continue from the last local id.
        AtomicInteger volumeId = new AtomicInteger(0);

        Collection<DataStoreAgentVolumeIndexRecord> mountList =
                getMounts(volumeId, getBootVolumeCommand(), getMountCommand(), getDiskInfoCommand());

        List<DataStoreAgentVolumeIndexRecord> records = new ArrayList<>(mountList);

        configuredNetworkShares.stream()
                .map(name -> mapNetworkRecord(name, volumeId))
                .forEach(records::add);

        return records;
    }

    @Override
    public DataStoreSystemInfo getSystemInfo(CancellationToken cancellationToken, TelemetrySession telemetrySession) {
        // system info collection is not supported on mac
        return new DataStoreSystemInfo.Builder().build();
    }

    private Collection<DataStoreAgentVolumeIndexRecord> getMounts(AtomicInteger volumeId,
                                                                  String[] bootVolumeCommand,
                                                                  String[] mountCommand,
                                                                  String[] diskInfoCommand)
            throws VolumeInfoException {

        // Stays null when bless exits non-zero, prints nothing or throws ShellProcessException,
        // and in that case no record is flagged as boot.
        String bootVolume = null;

        // identifier of the boot volume (e.g. /dev/disk1s2)
        try {
            ProcessResult result = shellProcessor.processAllowSpecialExitCodes(key, bootVolumeCommand);
            if (result.getExitCode() == 0) {
                Stream<String> bootLines = result.getOutput().lines();
                bootVolume = bootLines.findFirst().orElse(null);
            } else {
                LOGGER.warn(strRes.getString("analysis.mac.boot.volume.warn"));
            }
        } catch (ShellProcessor.ShellProcessException ignored) {
            LOGGER.error(strRes.getString("analysis.linux.command.error"));
        }

        // only devices of mounts without the nobrowse option are kept
        try (Stream<String> mountLines = shellProcessor.process(key, mountCommand).lines();
             Stream<String> diskInfoLines = shellProcessor.process(key, diskInfoCommand).lines()) {
            // mount lines start with the fs device
            List<String> validMounts = mountLines
                    .filter(m -> !m.contains("nobrowse"))
                    .collect(Collectors.toList());

            // Effectively final copy so the lambda below can capture it, since bootVolume itself
            // is reassigned above.
            String bVolume = bootVolume;
            return diskInfoLines
                    .skip(1)
                    .filter(line -> {
                        String[] attributes = line.split("\\s+");
                        // Prefix check: the df device /dev/disk1s1 matches the mount line
                        // "/dev/disk1s1 on / (local)".
                        String fsDevice = attributes[0];
                        return validMounts.stream()
                                .anyMatch(s -> s.startsWith(fsDevice));
                    })
                    .map(line -> mapToIndexRecord(line,
                            volumeId.getAndIncrement(),
                            bVolume != null && line.startsWith(bVolume)))
                    .collect(Collectors.toList());
        } catch (Exception ex) {
            String errMsg = strRes.getString("analysis.linux.command.error");
            LOGGER.error(errMsg, ex);
            throw new VolumeInfoException(errMsg);
        }
    }

    /**
     * No block-size option is given, so sizes come in 512-byte blocks, as mapToIndexRecord
     * expects.
     */
    private String[] getDiskInfoCommand() {
        // df (disk filesystem) - l
        // -l reports on local filesystems only

        return new String[] {
                "df",
                "-l"
        };
    }

    private String[] getMountCommand() {
        return new String[] {
                "mount"
        };
    }

    private String[] getBootVolumeCommand() {
        return new String[] {
              "bless", "--getBoot"
        };
    }

    // params [Filesystem, 512-blocks, Used, Available, Capacity, iused, ifree, %iused, Mounted]
    private DataStoreAgentVolumeIndexRecord mapToIndexRecord(String outputLine, int volumeId, boolean bootVolume) {
        String[] fileSystemAttributes = outputLine.split("\\s+");
        // Example: 2000 blocks with 500 available give a size of 1,024,000 bytes, free 256,000 and
        // used 768,000, taken as size minus free; the Used column is not read.
        long sizeCapacityBytes = 512L * Long.parseLong(fileSystemAttributes[1]);
        long freeCapacityBytes = 512L * Long.parseLong(fileSystemAttributes[3]);

        return new DataStoreAgentVolumeIndexRecord(volumeId,
                false,
                bootVolume,
                fileSystemAttributes[0],
                sizeCapacityBytes,
                sizeCapacityBytes - freeCapacityBytes,
                freeCapacityBytes,
                fileSystemAttributes[8],
                DataStoreAgentVolumeIndexRecord.VolumeType.LOCAL);
    }

    private DataStoreAgentVolumeIndexRecord mapNetworkRecord(String networkShare, AtomicInteger volumeId) {
        // Next id from the shared counter, after the local records.
        return new DataStoreAgentVolumeIndexRecord(volumeId.getAndIncrement(), networkShare,
                DataStoreAgentVolumeIndexRecord.VolumeType.NETWORK);
    }
}
