/*
 * Runs a Windows image backup through a wbadmin shell as one dump step of a larger backup,
 * returning a dump that points at the WindowsImageBackup folder on the configured target drive.
 * isReady checks that the wbengine service key exists, that a target is set, and that the target
 * is not the system drive unless the registry allows system-state backup to any volume. dump
 * builds the path target\WindowsImageBackup\<host>, lists the dated backup directories already
 * there, works out a cleanup mode, and may run a pre-cleanup. It then runs wbadmin and lists the
 * directories again, recording the first name and passing the rest to a post-cleanup Runnable
 * carried by the returned dump. All settings are read from the SettingStore given to each call, so
 * the service keeps no per-run state between calls.
 */
package com.jalvelio.wib;

import com.jalvelio.backup.BackupDate;
import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.FileRedirectTracker;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.feature.FeatureType;
import com.jalvelio.common.feature.IdentifiableFeature;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.meta.MetaDataItem;
import com.jalvelio.common.system.SystemService;
import com.jalvelio.common.thread.ThreadControl;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.disk.TreeEntrySystem;
import com.jalvelio.dump.Dump;
import com.jalvelio.dump.DumpService;
import com.jalvelio.registry.win32.WindowsRegistryRoot;
import com.jalvelio.registry.win32.WindowsRegistryService;
import com.jalvelio.scan.ContainerInput;
import com.jalvelio.scan.DecomposedTreePath;
import com.jalvelio.scan.ScanEntry;
import com.jalvelio.scan.ScanNode;
import com.jalvelio.scan.Volume;
import com.jalvelio.scan.Volumes;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.WibDumpCleanupModeSetting;
import com.jalvelio.shared.settings.WibDumpCleanupSetting;
import com.jalvelio.shared.settings.WibDumpTargetSetting;
import com.jalvelio.shared.settings.WibTypeSetting;
import com.jalvelio.shared.settings.WibVssTypeSetting;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.talrotro.telemetry.TelemetrySession;
import com.sun.jna.Platform;
import com.sun.jna.platform.win32.Win32Exception;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.Order;

@Order(3)
@SuppressWarnings("PMD.GodClass")
public class WindowsImageBackupService implements DumpService, IdentifiableFeature {
    private static final Logger LOGGER = LoggerFactory.getLogger(WindowsImageBackupService.class);
    /**
     * Compared with the HRESULT from Win32Exception.getHR() in isAllowSsbToAnyVolume; a match
     * makes a missing registry value read as false instead of failing.
     */
    private static final int ERROR_FILE_NOT_FOUND = 0x80070002;

    private final FileService fileService;
    private final WindowsRegistryService windowsRegistryService;
    private final WbadminShellService shellService;
    private final ThreadControl threadControl;
    private final SystemService systemService;

    /**
     * Setting descriptors, not values: each one is resolved against the SettingStore passed into
     * isEnabled, isReady or dump.
     */
    private final WibTypeSetting wibTypeSetting;
    private final WibVssTypeSetting wibVssTypeSetting;
    private final WibDumpCleanupSetting dumpCleanupEnabled;
    private final WibDumpTargetSetting dumpTargetPath;
    private final WibDumpCleanupModeSetting dumpCleanupMode;

    public WindowsImageBackupService(final FileService fileService,
                                     final WindowsRegistryService windowsRegistryService,
                                     final ThreadControl threadControl,
                                     final SystemService systemService,
                                     final WbadminShellService shellService,
                                     final WibTypeSetting wibTypeSetting,
                                     final WibVssTypeSetting wibVssTypeSetting,
                                     final WibDumpCleanupSetting dumpCleanupEnabled,
                                     final WibDumpTargetSetting dumpTargetPath,
                                     final WibDumpCleanupModeSetting dumpCleanupMode) {
        this.fileService = fileService;
        this.windowsRegistryService = windowsRegistryService;
        this.shellService = shellService;
        this.threadControl = threadControl;
        this.systemService = systemService;
        this.wibTypeSetting = wibTypeSetting;
        this.wibVssTypeSetting = wibVssTypeSetting;
        this.dumpCleanupEnabled = dumpCleanupEnabled;
        this.dumpTargetPath = dumpTargetPath;
        this.dumpCleanupMode = dumpCleanupMode;
    }

    @Override
    public int getId() {
        return FeatureType.WINDOWS_IMAGE_BACKUP.getId();
    }

    @Override
    public String getInternalName() {
        return FeatureType.WINDOWS_IMAGE_BACKUP.getName();
    }

    @Override
    public boolean isSupported() {
        return Platform.isWindows();
    }

    @Override
    public boolean isEnabled(final SettingStore store) {
        // Any configured type other than NONE counts as enabled; dump enforces the same rule with
        // a precondition.
        return wibTypeSetting.getValue(store) != WibTypeSetting.WibType.NONE;
    }

    @Override
    public boolean isEmpty(final SettingStore store) {
        // Either a non-Windows platform or a NONE type alone is enough to mark the feature empty.
        return !isSupported() || !isEnabled(store);
    }

    @Override
    public String status(final StringResource strRes) {
        return strRes.getString("saving.image");
    }

    public boolean isInstalled() {
        // Only the existence of the wbengine service key is checked; no value under it is read.
        return windowsRegistryService.keyExists(WindowsRegistryRoot.HKLM, "SYSTEM\\CurrentControlSet\\Services\\wbengine");
    }

    public List<String> getCriticalDriveLetters() {
        // The list holds exactly one entry, the SystemDrive environment variable, so only that
        // drive counts as critical.
        return Collections.singletonList(systemService.getEnvironmentVariable("SystemDrive"));
    }

    private boolean isCriticalDriveLetter(final String driveLetter) {
        // Null or empty input is never critical; the match ignores case but compares the whole
        // string, so "c:" matches "C:" while "C:\Backups" does not.
        return !Strings.isNullOrEmpty(driveLetter)
                && Iterables.any(getCriticalDriveLetters(), driveLetter::equalsIgnoreCase);
    }

    private String getComputerName() {
        return systemService.getHostName();
    }

    @Override
    public boolean isReady(final StringResource strRes, final SettingStore store, final IssueHandler issueHandler) {
        // Checks run in order and stop at the first failure, which is reported to the handler,
        // logged, and answered with false.
        if (!isInstalled()) {
            final Issue error = Issue.error("wib.windows.server.backup.is.not.installed.on.this.computer");
            issueHandler.handle(error);
            LOGGER.error(error.format(strRes));
            return false;
        }

        final String dumpTargetPath = this.dumpTargetPath.getValue(store);
        if (Strings.isNullOrEmpty(dumpTargetPath)) {
            final Issue error = Issue.error("wib.dump.drive.unspecified");
            issueHandler.handle(error);
            LOGGER.error(error.format(strRes));
            return false;
        }

        // will not allow dumping to the SystemDrive
        if (isCriticalDriveLetter(dumpTargetPath) && !isAllowSsbToAnyVolume()) {
            final Issue error = Issue.error("wib.dump.to.system.drive.0.not.allowed", dumpTargetPath);
            issueHandler.handle(error);
            LOGGER.error(error.format(strRes));
            return false;
        }

        return true;
    }

    @Override
    public Dump dump(StringResource strRes, SettingStore store, StorageSystem storageSystem, CancellationToken cancellationToken, TelemetrySession telemetrySession, IssueHandler issueHandler, Set<MetaDataItem> metaDataItemSet, BackupDate currentBackupDate, Optional<BackupInfo> lastBackupInfo, Map<String, String> paramsMap, FileRedirectTracker fileRedirectTracker) {
        final WibTypeSetting.WibType wibType = wibTypeSetting.getValue(store);
        // Throws IllegalStateException when the type is NONE, so callers must have checked
        // isEnabled first.
        Preconditions.checkState(wibType != WibTypeSetting.WibType.NONE, "wib.type may not be NONE");
        final boolean dumpCleanupEnabled = this.dumpCleanupEnabled.getValue(store);
        final String dumpTargetPath = this.dumpTargetPath.getValue(store);
        // For a target "E:" this yields E:\WindowsImageBackup and, with the host name appended,
        // E:\WindowsImageBackup\<host>.
        final TreePath windowsImageBackupPath = getWindowsImageBackupPath(storageSystem.getTreePathFactory().parse(dumpTargetPath));
        final String computerName = getComputerName();
        final TreePath computerDumpPath = windowsImageBackupPath.append(computerName);
        // Captured before wbadmin runs, so the pre-cleanup and the early-exit cleanup see only the
        // directories that already existed; this is empty when the host folder does not exist yet.
        final List<String> backupCleanupDirectoryNames = getBackupDirectoryInclusionNamesForCleanup(storageSystem, computerDumpPath, strRes, issueHandler);

        // An explicit mode is used as it is; only DEFAULT is derived from the cleanup flag and the
        // backup type.
        final WibDumpCleanupModeSetting.WibCleanupMode dumpCleanupModeToPerform = getCleanupMode(
                dumpCleanupMode.getValue(store),
                dumpCleanupEnabled,
                wibType);
        LOGGER.debug("WIB dump cleanup mode: " + dumpCleanupModeToPerform);

        // Clean up before dump
        final boolean enablePreCleanup = dumpCleanupModeToPerform == WibDumpCleanupModeSetting.WibCleanupMode.BEFORE
                || dumpCleanupModeToPerform == WibDumpCleanupModeSetting.WibCleanupMode.BOTH;
        final Runnable preCleanup = enablePreCleanup
                ? new WindowsImageBackupCleanup(fileService, strRes, computerDumpPath, cancellationToken, lastBackupInfo, backupCleanupDirectoryNames)
                : WindowsImageBackupCleanup.DISABLED;
        // Runs synchronously and before the drive check below, so with BEFORE or BOTH old
        // directories are removed even when the dump then stops early.
        preCleanup.run();

        // Clean up after dump, used when the dump ends early; covers the directories found before the dump
        final boolean enablePostCleanup = dumpCleanupModeToPerform == WibDumpCleanupModeSetting.WibCleanupMode.AFTER
                || dumpCleanupModeToPerform == WibDumpCleanupModeSetting.WibCleanupMode.BOTH;
        // Not run here; it is handed to the dump returned on the early-exit paths below.
        final Runnable cleanup = enablePostCleanup
                ? new WindowsImageBackupCleanup(fileService, strRes, computerDumpPath, cancellationToken, lastBackupInfo, backupCleanupDirectoryNames)
                : WindowsImageBackupCleanup.DISABLED;

        // check if target path exist
        final Iterable<Volume> volumes = storageSystem.listVolumes();
        // The target must equal one local drive name exactly, since List.contains compares strings
        // case-sensitively.
        final List<String> driveLetters = Volumes.getLocalDriveLetters(volumes).stream()
                .map(TreePath::getName)
                .collect(Collectors.toList());
        if (!driveLetters.contains(dumpTargetPath)){
            final Issue error = Issue.error("wib.dump.drive.0.does.not.exist", dumpTargetPath);
            issueHandler.handle(error);
            LOGGER.error(error.format(strRes));
            // Returned with no output info, so callers get the backup path and the cleanup but no
            // directory names.
            return new WindowsImageBackupDump(windowsImageBackupPath, Optional.empty(), cleanup);
        }

        // A cancellation seen before wbadmin starts also ends the dump with empty output info.
        if(cancellationToken.isCancelled()){
            return new WindowsImageBackupDump(windowsImageBackupPath, Optional.empty(), cleanup);
        }

        // The command line depends only on the backup type, the VSS type and the target string.
        final String[] commandLine = new WbadminCommandLineBuilder()
                .setType(wibType)
                .setVssType(wibVssTypeSetting.getValue(store))
                .setTarget(dumpTargetPath)
                .build();

        final List<String> backupDirectoryNames;
        // try-with-resources closes the shell once the backup returns or throws.
        try (final WbadminShell shell = shellService.newShell()) {
            if (shell.backup(commandLine, cancellationToken)) {
                // The volume list gathered for the drive check is reused to map the host path onto
                // a volume and mount point.
                Optional<DecomposedTreePath> result = storageSystem.decomposePath(computerDumpPath, volumes);
                if (!result.isPresent()) {
                    final String computerDumpFullPath = computerDumpPath.getFullPath(Joiner.on(File.separatorChar));
                    final Issue error = Issue.error("wib.output.directory.0.failed.to.find", computerDumpFullPath);
                    issueHandler.handle(error);
                    LOGGER.error(error.format(strRes));
                    backupDirectoryNames = Collections.emptyList();
                } else {
                    final DecomposedTreePath decomposedPath = result.get();
                    final TreeEntrySystem entrySystem = storageSystem.getVolumeEntrySystem(decomposedPath.getVolume(), decomposedPath.getMountPoint());
                    backupDirectoryNames = getOrderedDatedBackupDirectoryNames(strRes, computerDumpPath, entrySystem, issueHandler);
                    if (!backupDirectoryNames.isEmpty()) {
                        // The first ordered name is published to the caller through paramsMap
                        // under the WIB_BACKUP_DIRECTORY_NAME key.
                        paramsMap.put(WindowsImageBackupDump.WIB_BACKUP_DIRECTORY_NAME.getKey(), backupDirectoryNames.get(0));
                    } else {
                        final Issue error = Issue.error("wib.output.directory.0.does.not.contain.a.dated.backup.directory",
                                computerDumpPath.getFullPath(Joiner.on(File.separatorChar)));
                        issueHandler.handle(error);
                        LOGGER.error(error.format(strRes));
                    }
                }
            } else {
                // A false result is reported as cancelled only if the token is cancelled;
                // otherwise it is reported as a failed dump.
                if(cancellationToken.isCancelled()) {
                    final Issue error = Issue.error("wib.dump.cancelled");
                    issueHandler.handle(error);
                    LOGGER.error(error.format(strRes));
                } else {
                    final Issue error = Issue.error("wib.dump.failed");
                    issueHandler.handle(error);
                    LOGGER.error(error.format(strRes));
                }
                backupDirectoryNames = Collections.emptyList();
            }
        }

        final Optional<WindowsImageBackupOutputInfo> outputInfo;
        // Output info exists only when the post-backup listing found at least one dated directory.
        if (!backupDirectoryNames.isEmpty()) {
            outputInfo = Optional.of(new WindowsImageBackupOutputInfo(computerName, backupDirectoryNames));
        } else {
            outputInfo = Optional.empty();
        }

        // Clean up after dump (falls back to the directories found before the dump if no new one was found)
        final Runnable postCleanup;
        if (!backupDirectoryNames.isEmpty()) {
            // wib creates a new folder for each wib. This folder is named the current date and time. We don't need to clean up the folder that was just created.
            backupDirectoryNames.remove(0);
            postCleanup = enablePostCleanup
                    ? new WindowsImageBackupCleanup(fileService, strRes, computerDumpPath, cancellationToken, lastBackupInfo, backupDirectoryNames)
                    : WindowsImageBackupCleanup.DISABLED;
        } else {
            // When the post-backup listing is empty because the run failed, was cancelled or found
            // nothing, the pre-dump list is used instead.
            postCleanup = enablePostCleanup
                    ? new WindowsImageBackupCleanup(fileService, strRes, computerDumpPath, cancellationToken, lastBackupInfo, backupCleanupDirectoryNames)
                    : WindowsImageBackupCleanup.DISABLED;
        }

        // The dump carries the chosen cleanup Runnable; nothing here runs it.
        return new WindowsImageBackupDump(windowsImageBackupPath, outputInfo, postCleanup);

    }

    /**
     * Locates dumpPath and feeds each direct child to a FindDatedBackupDirectoryNamesVisitor,
     * which filters and orders the names; any I/O failure turns into an empty list instead of an
     * exception.
     */
    List<String> getOrderedDatedBackupDirectoryNames(final StringResource strRes, final TreePath dumpPath,
                                                     final TreeEntrySystem treeEntrySystem, IssueHandler issueHandler) {
        final String dumpFullPath = dumpPath.getFullPath(Joiner.on(File.separatorChar));
        final FindDatedBackupDirectoryNamesVisitor visitor = new FindDatedBackupDirectoryNamesVisitor();
        try {
            final ScanEntry entry = treeEntrySystem.locate(dumpPath);
            // A missing entry or a non-directory is turned into FileNotFoundException, so it takes
            // the "failed to scan" path below.
            if (!(entry instanceof ScanNode)) {
                throw new FileNotFoundException(dumpFullPath);
            }
            // The traversal is closed by try-with-resources; readEntry returning null marks the
            // end of the children.
            try (final ContainerInput input = treeEntrySystem.traverse((ScanNode) entry)) {
                ScanEntry child;
                while ((child = input.readEntry()) != null) {
                    child.accept(visitor);
                }
            }
        } catch (final InterruptedIOException ex) {
            // Interrupted I/O restores the interrupt through threadControl and returns an empty
            // list without raising an issue.
            threadControl.interrupt();
            return Collections.emptyList();
        } catch (final IOException ex) {
            final Issue error = Issue.error("wib.output.directory.0.failed.to.scan", dumpFullPath);
            issueHandler.handle(error);
            LOGGER.error(error.format(strRes), ex);
            return Collections.emptyList();
        }

        // The visitor's own ordering decides which name comes first, and that first name is what
        // dump records.
        return visitor.isEmpty()
                ? Collections.emptyList()
                : visitor.getOrderedDatedDirectoryNames();
    }

    private TreePath getWindowsImageBackupPath(final TreePath dumpTargetPath) {
        return dumpTargetPath.append("WindowsImageBackup");
    }

    /**
     * With DEFAULT, an enabled cleanup flag gives BOTH; a disabled flag with SYSTEM_STATE gives
     * BEFORE; any other type gives NEVER. For example, DEFAULT, false and SYSTEM_STATE gives
     * BEFORE, while AFTER with any flag stays AFTER.
     */
    private WibDumpCleanupModeSetting.WibCleanupMode getCleanupMode(final WibDumpCleanupModeSetting.WibCleanupMode dumpCleanupMode,
                                                                    final boolean dumpCleanupEnabled,
                                                                    final WibTypeSetting.WibType wibType) {
        if (dumpCleanupMode == WibDumpCleanupModeSetting.WibCleanupMode.DEFAULT) {
            if (dumpCleanupEnabled) {
                return WibDumpCleanupModeSetting.WibCleanupMode.BOTH;
            } else if (wibType == WibTypeSetting.WibType.SYSTEM_STATE) {
                return WibDumpCleanupModeSetting.WibCleanupMode.BEFORE;
            } else {
                return WibDumpCleanupModeSetting.WibCleanupMode.NEVER;
            }
        } else {
            return dumpCleanupMode;
        }
    }

    @SuppressWarnings("PMD.ProhibitWindowsSdkClasses")
    public boolean isAllowSsbToAnyVolume() {
        try {
            // Any non-zero integer counts as allowed; only 0 denies.
            return 0 != windowsRegistryService.getIntValue(
                    WindowsRegistryRoot.HKLM,
                    "SYSTEM\\CurrentControlSet\\Services\\wbengine\\SystemStateBackup",
                    "AllowSSBToAnyVolume");
        } catch (final Win32Exception ex) {
            // apparently it is OK if the value does not exist in the registry
            if (ERROR_FILE_NOT_FOUND == ex.getHR().intValue()) {
                return false;
            }
            // Every other registry error is rethrown, so isReady can fail with a Win32Exception
            // rather than returning false.
            throw ex;
        }
    }

    public void setAllowSsbToAnyVolume(final boolean allowSsbToAnyVolume) {
        // The SystemStateBackup subkey is created under wbengine when it is absent, so that the
        // value write below has a key to go into.
        if (!windowsRegistryService.keyExists(
                WindowsRegistryRoot.HKLM,
                "SYSTEM\\CurrentControlSet\\Services\\wbengine\\SystemStateBackup")) {
            windowsRegistryService.createKey(
                    WindowsRegistryRoot.HKLM,
                    "SYSTEM\\CurrentControlSet\\Services\\wbengine",
                    "SystemStateBackup");
        }
        // Writes 1 for true and 0 for false, which matches the non-zero test in
        // isAllowSsbToAnyVolume.
        windowsRegistryService.setIntValue(
                WindowsRegistryRoot.HKLM,
                "SYSTEM\\CurrentControlSet\\Services\\wbengine\\SystemStateBackup",
                "AllowSSBToAnyVolume",
                allowSsbToAnyVolume ? 1 : 0);
    }

    private List<String> getBackupDirectoryInclusionNamesForCleanup(final StorageSystem storageSystem,
                                                                    final TreePath computerDumpPath,
                                                                    final StringResource strRes,
                                                                    final IssueHandler issueHandler) {
        // listVolumes is called on its own here, separately from the listing that dump uses later
        // for the drive check.
        Optional<DecomposedTreePath> result = storageSystem.decomposePath(computerDumpPath, storageSystem.listVolumes());
        // Both conditions must hold, a volume mapping and an existing folder on disk; otherwise an
        // empty list is returned without raising any issue.
        if (result.isPresent() && fileService.exists(Paths.get(computerDumpPath.getFullPath(File.separator)))) {
            final DecomposedTreePath decomposedPath = result.get();
            final TreeEntrySystem entrySystem = storageSystem.getVolumeEntrySystem(decomposedPath.getVolume(), decomposedPath.getMountPoint());
            return getOrderedDatedBackupDirectoryNames(strRes, computerDumpPath, entrySystem, issueHandler);
        }

        return Collections.emptyList();
    }
}
