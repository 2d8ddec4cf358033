/*
 * Reads saved system-information JSON files from the system_info directory under a configuration
 * path and turns them into typed Windows DTO lists. Each public getter goes through mapModels,
 * which reads the file named for its SystemInfoType, parses it as a JSON array and removes
 * duplicates. A missing, unreadable or unparsable file yields an empty list or Optional instead of
 * an exception, and read and parse failures are logged. Installed software is also filtered, and
 * disk info entries are rewritten.
 */
package com.jalvelio.service.system;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.dto.system.WindowsDiskSystemInfoModel;
import com.jalvelio.dto.system.WindowsFeatureModel;
import com.jalvelio.dto.system.WindowsHotFixModel;
import com.jalvelio.dto.system.WindowsInstalledSoftwareModel;
import com.jalvelio.dto.system.WindowsOSInfoModel;
import com.jalvelio.dto.system.WindowsSystemUpdateModel;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemInfoModelProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger(SystemInfoModelProvider.class);

    private final ObjectMapper objectMapper;
    private final StringResource strRes;
    private final FileService fileService;
    private final Path configPath;

    public SystemInfoModelProvider(ObjectMapper objectMapper,
                                   StringResource strRes,
                                   FileService fileService,
                                   Path configPath) {
        this.fileService = fileService;
        this.objectMapper = objectMapper;
        this.strRes = strRes;
        // The system_info subdirectory is fixed at construction, so every file lookup is relative
        // to it.
        this.configPath = configPath.resolve(SystemInfoMetaInfo.SYSTEM_INFO_DIR);
    }

    /**
     * Only the first distinct entry of the OS info array is returned; the result is empty if the
     * file is absent or the array is empty.
     */
    public Optional<WindowsOSInfoModel> getOsInfo() {
        return mapModels(SystemInfoType.OS_INFO, WindowsOSInfoModel[].class).findFirst();
    }

    public List<WindowsFeatureModel> getFeatures() {
        return mapModels(SystemInfoType.ENABLED_FEATURES, WindowsFeatureModel[].class)
                .collect(Collectors.toList());
    }

    public List<WindowsHotFixModel> getHotFixes() {
        return mapModels(SystemInfoType.HOT_FIXES, WindowsHotFixModel[].class)
                .collect(Collectors.toList());
    }

    public List<WindowsSystemUpdateModel> getSystemUpdates() {
        return mapModels(SystemInfoType.SYSTEM_UPDATES, WindowsSystemUpdateModel[].class)
                .collect(Collectors.toList());
    }

    /**
     * Entries without a display name are dropped.
     */
    public List<WindowsInstalledSoftwareModel> getInstalledSoftware() {
        return mapModels(SystemInfoType.INSTALLED_SOFTWARE, WindowsInstalledSoftwareModel[].class)
                .filter(model -> !Strings.isNullOrEmpty(model.getDisplayName()))
                .collect(Collectors.toList());
    }

    /**
     * Each entry is copied with its numeric drive-type code replaced by a name where one matches.
     */
    public List<WindowsDiskSystemInfoModel> getDiskInfo() {
        return mapModels(SystemInfoType.DISK_INFO, WindowsDiskSystemInfoModel[].class)
                .map(this::mapDriveType)
                .collect(Collectors.toList());
    }

    /**
     * Takes an array class because each file holds a JSON array, for example
     * WindowsHotFixModel[].class. Duplicates are removed using the models' equals, and encounter
     * order is kept.
     */
    private <T> Stream<T> mapModels(SystemInfoType systemInfoType, Class<T[]> type) {
        return mapJson(systemInfoType.getFileName(), type)
                .map(Arrays::asList)
                .map(List::stream)
                .map(stream -> stream.distinct())
                .orElse(Stream.empty());
    }

    private <T> Optional<T> mapJson(String name, Class<T> type) {
        return getData(name)
                .map(bytes -> {
                    try {
                        return objectMapper.readValue(bytes, type);
                    } catch (IOException ex) {
                        LOGGER.error(strRes.format("json.failed.map.0", name), ex);
                        return null;
                    }
                });
    }

    private Optional<byte[]> getData(String name) {
        final Path path = configPath.resolve(name);

        // A missing file is a normal case and is not logged; only a read failure is.
        if (!fileService.exists(path)) {
            return Optional.empty();
        }
        try {
            return Optional.of(fileService.readAllBytes(path));
        } catch (IOException e) {
            LOGGER.error(strRes.getString("json.failed.read.0"));
        }
        return Optional.empty();
    }

    /**
     * Builds a new model rather than changing inputModel, copying every other field unchanged.
     */
    private WindowsDiskSystemInfoModel mapDriveType(final WindowsDiskSystemInfoModel inputModel) {
        return new WindowsDiskSystemInfoModel(
                inputModel.getName(),
                inputModel.getLabel(),
                inputModel.getDriveLetter(),
                inputModel.getCapacityBytes(),
                inputModel.getFreeSpaceBytes(),
                inputModel.getFileSystem(),
                inputModel.isBootVolume(),
                inputModel.isSystemVolume(),
                getDriveType(inputModel.getDriveType()));
    }

    /**
     * Replaces the numeric drive-type code with the matching DriveType constant name, or keeps the
     * code text when nothing matches or the code is missing or empty. Any other non-numeric code
     * throws NumberFormatException here.
     */
    private String getDriveType(final String driveOptionInt) {
        if (Strings.isNullOrEmpty(driveOptionInt)) {
            return driveOptionInt;
        }
        // Integer.parseInt runs inside the filter, once for each constant tested. For example, the
        // code "3" becomes the name of the DriveType whose getDriveType() is 3, or stays "3" if
        // there is none.
        return Arrays.stream(DriveType.values())
                .filter(driveType -> driveType.getDriveType() == Integer.parseInt(driveOptionInt))
                .findFirst()
                .map(Enum::name)
                .orElse(driveOptionInt);
    }
}
