/*
 * Gathers Windows system information through PowerShell and packages each kind as a metadata item.
 * getMetaDataItems opens a SystemInfoService, asks which commands and modules are available, runs
 * one command per information type through addMetaDataItem, and then closes the service. dump adds
 * those items to the caller's metadata set, while writeSystemInfo writes each item's bytes to its
 * own file. Each call gathers the information afresh; nothing is cached between calls.
 */
package com.jalvelio.service.system;

import com.jalvelio.backup.BackupDate;
import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.FileRedirectTracker;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.meta.MetaDataItem;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.config.WindowsCondition;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.dump.Dump;
import com.jalvelio.dump.NoImplDump;
import com.jalvelio.service.script.Powershell;
import com.jalvelio.service.system.utils.WinSystemInfoCalls;
import com.jalvelio.service.system.utils.WinSystemInfoUtils;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.BackupSystemInfoSetting;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.talrotro.telemetry.TelemetrySession;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Service;

@Service
@Conditional(WindowsCondition.class)
public class SystemInfoFeatureServiceImpl
        implements SystemInfoFeatureService {

    private static final Logger LOGGER = LoggerFactory.getLogger(SystemInfoFeatureServiceImpl.class);

    private final SystemInfoServiceFactory systemInfoServiceFactory;
    private final TreePathFactory treePathFactory;
    private final StringResource strRes;
    private final SettingStore settingStore;
    private final BackupSystemInfoSetting backupSystemInfoSetting;
    private final ObjectMapper objectMapper;
    private final Powershell powershell;
    private final FileService fileService;

    @Autowired
    public SystemInfoFeatureServiceImpl(SystemInfoServiceFactory systemInfoServiceFactory,
                                        TreePathFactory treePathFactory,
                                        StringResource strRes,
                                        SettingStore settingStore,
                                        BackupSystemInfoSetting backupSystemInfoSetting,
                                        ObjectMapper objectMapper,
                                        Powershell powershell,
                                        FileService fileService) {
        this.systemInfoServiceFactory = systemInfoServiceFactory;
        this.treePathFactory = treePathFactory;
        this.strRes = strRes;
        this.settingStore = settingStore;
        this.backupSystemInfoSetting = backupSystemInfoSetting;
        this.objectMapper = objectMapper;
        this.powershell = powershell;
        this.fileService = fileService;
    }

    /**
     * Supported only when a PowerShell executable exists and reports version 2 or higher. An
     * unknown version (an empty Optional) counts as unsupported, as does version 1. The reasons
     * are logged at debug level only.
     */
    public boolean isSupported() {
        if (!powershell.exists()) {
            LOGGER.debug(strRes.getString("system.info.powershell.not.found"));
            return false;
        }

        if (!powershell.getVersion().filter(version -> version >= 2).isPresent()) {
            LOGGER.debug(strRes.getString("system.info.powershell.not.supported"));
            return false;
        }

        return true;
    }

    /**
     * Reads the setting from the injected settingStore; the store argument is not consulted.
     */
    @Override
    public boolean isEnabled(SettingStore store) {
        return backupSystemInfoSetting.getValue(settingStore);
    }

    /**
     * No preconditions are checked; readiness is always reported.
     */
    public boolean isReady(StringResource strRes, SettingStore store, IssueHandler issueHandler) {
        return true;
    }

    /**
     * Gathering runs synchronously before the returned Dump is created, so a slow command delays
     * this call. The items go into the caller's set, and the returned NoImplDump only reports
     * status.
     */
    public Dump dump(StringResource strRes,
                     SettingStore store,
                     StorageSystem storageSystem,
                     CancellationToken cancellationToken,
                     TelemetrySession telemetrySession,
                     IssueHandler issueHandler,
                     Set<MetaDataItem> metaDataItemSet,
                     BackupDate currentBackupDate, Optional<BackupInfo> lastBackupInfo,
                     Map<String, String> paramsMap,
                     FileRedirectTracker fileRedirectTracker) {

        final List<MetaDataItem> items = getMetaDataItems(cancellationToken, telemetrySession);
        metaDataItemSet.addAll(items);

        return new NoImplDump() {

            public String status(StringResource strRes) {
                return strRes.getString("system.info.gathering.status");
            }
        };
    }

    @Override
    public void writeSystemInfo(Path path, CancellationToken cancellationToken, TelemetrySession telemetrySession) {
        final List<MetaDataItem> systemInfo = getMetaDataItems(cancellationToken, telemetrySession);
        for (MetaDataItem metaDataItem : systemInfo) {
            final String systemInfoSectionName = metaDataItem.getPath().getName();
            try {
                fileService.write(path.resolve(systemInfoSectionName), metaDataItem.getData());
            } catch (Exception ex) {
                LOGGER.error("Could not writer system info file {} to disk", systemInfoSectionName);
            }
        }
    }

    /**
     * Returns items in a fixed order: installed software, enabled features, hot fixes, OS info,
     * disk info, system updates. Any type whose command is unavailable, fails or produces no data
     * is left out, and the list is empty, not null, when nothing succeeds.
     */
    private List<MetaDataItem> getMetaDataItems(final CancellationToken cancellationToken,
                                                final TelemetrySession telemetrySession) {
        final List<MetaDataItem> items = Lists.newArrayList();
        // try-with-resources closes the service once every command has run. It also does so when
        // something other than CommandException is thrown, which addMetaDataItem does not catch.
        try (SystemInfoService systemInfoService = systemInfoServiceFactory.create()) {
            SystemInfoProvider systemInfoProvider = systemInfoService.getSystemInfoProvider(cancellationToken, telemetrySession);
            // Queried once and shared by the command builders below, so each availability lookup
            // runs once per gather rather than once per type.
            final List<String> availableCommands = WinSystemInfoUtils.getAvailableCommands(systemInfoProvider, strRes, objectMapper);
            final List<String> availableModules = WinSystemInfoUtils.getAvailableModules(systemInfoProvider, strRes, objectMapper);

            // Each builder returns an empty Optional when the commands or modules it needs are
            // missing; flatMap then skips the call entirely, and ifPresent adds only a successful
            // result.
            WinSystemInfoCalls.installedApplications(availableCommands)
                    .flatMap(command -> addMetaDataItem(systemInfoProvider,
                            "system.info.gathering.installed.software",
                            "system.info.gathering.installed.software.failed",
                            command, SystemInfoType.INSTALLED_SOFTWARE))
                    .ifPresent(items::add);

            WinSystemInfoCalls.enabledFeatures(availableCommands, availableModules)
                    .flatMap(command -> addMetaDataItem(systemInfoProvider,
                            "system.info.gathering.enabled.features",
                            "system.info.gathering.enabled.features.failed",
                            command, SystemInfoType.ENABLED_FEATURES))
                    .ifPresent(items::add);

            WinSystemInfoCalls.hotFixes(availableCommands)
                    .flatMap(command -> addMetaDataItem(systemInfoProvider,
                            "system.info.gathering.hot.fixes",
                            "system.info.gathering.hot.fixes.failed",
                            command, SystemInfoType.HOT_FIXES))
                    .ifPresent(items::add);

            WinSystemInfoCalls.osInfo(availableCommands)
                    .flatMap(command -> addMetaDataItem(systemInfoProvider,
                            "system.info.gathering.os.info",
                            "system.info.gathering.os.info.failed",
                            command, SystemInfoType.OS_INFO))
                    .ifPresent(items::add);

            WinSystemInfoCalls.diskInfo(availableCommands)
                    .flatMap(command -> addMetaDataItem(systemInfoProvider,
                            "system.info.gathering.disk.info",
                            "system.info.gathering.disk.info.failed",
                            command, SystemInfoType.DISK_INFO))
                    .ifPresent(items::add);

            // Unlike the other types, the updates command has no availability check and is always
            // attempted.
            addMetaDataItem(systemInfoProvider,
                    "system.info.gathering.system.updates",
                    "system.info.gathering.system.updates.failed",
                    WinSystemInfoCalls.updates(), SystemInfoType.SYSTEM_UPDATES)
                    .ifPresent(items::add);
        }
        return items;
    }

    public String status(StringResource strRes) {
        return strRes.getString("system.info.gathering.status");
    }

    /**
     * Runs one command and wraps its output bytes as a metadata item at system_info/<type file
     * name>, the same directory name as SYSTEM_INFO_DIR. A CommandException is logged under the
     * failed message key and becomes an empty result, so one failing type does not stop the
     * others. An empty reply from the provider also yields no item.
     */
    private Optional<MetaDataItem> addMetaDataItem(final SystemInfoProvider systemInfoProvider,
                                                   final String start,
                                                   final String failed,
                                                   final String command,
                                                   final SystemInfoType infoType) {
        try {
            // Logged at info level before the command runs, so a command that hangs can be spotted
            // in the log.
            LOGGER.info(strRes.getString(start));
            return systemInfoProvider.getInfo(command, infoType)
                    .map(bytes -> new MetaDataItem(treePathFactory.create("system_info", infoType.getFileName()), bytes));

        } catch (SystemInfoProviderService.CommandException ex) {
            LOGGER.error(strRes.getString(failed), ex);
            return Optional.empty();
        }
    }
}
