/*
 * Keeps restored Windows registry hive files from being handled as ordinary files and swaps them
 * into the registry instead. `create` maps the SOFTWARE and SYSTEM files under the config
 * directory to `RegistryHive` descriptors. `PerRestoreImpl.filter` turns matching outputs into
 * per-hive items and passes every other output to the reboot tracker. `commit` sorts the items by
 * hive order, prepares each one, then commits each one. A commit moves the restored interim file
 * to a ".new" sibling and asks the registry service to replace the live hive, with ".old" as the
 * backup path. Before that, the SYSTEM item loads its restored hive under a temporary name and
 * copies selected values from the running registry into it.
 */
package com.jalvelio.service.systemstate;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.extra.ExtraData;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.system.SystemService;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.config.WindowsCondition;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.disk.TreeEntrySystem;
import com.jalvelio.registry.win32.RegistryKey;
import com.jalvelio.registry.win32.RegistryOpenOption;
import com.jalvelio.registry.win32.WindowsRegistryRoot;
import com.jalvelio.registry.win32.WindowsRegistryService;
import com.jalvelio.restore.RestoreAtRebootItemTracker;
import com.jalvelio.restore.RestoreItemTracker;
import com.jalvelio.restore.RestoreRegistryItemTracker;
import com.jalvelio.scan.ItemInput;
import com.jalvelio.scan.ItemOutput;
import com.jalvelio.scan.ItemOutputPath;
import com.jalvelio.scan.MetaResult;
import com.jalvelio.scan.MountInput;
import com.jalvelio.scan.MountOutput;
import com.jalvelio.scan.ScanEntry;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.Volume;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.sun.jna.platform.win32.Win32Exception;

import java.io.File;
import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.text.MessageFormat;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

interface SystemStateRestoreRegistryService {
    /**
     * Returns a new per-restore object. Every item it creates reports its failures to the given
     * handler.
     */
    PerRestore create(IssueHandler issueHandler);

    interface PerRestore extends RestoreRegistryItemTracker {
        /**
         * Returns the incoming tracker unchanged, so every output goes to the reboot tracker, and
         * its commit does nothing.
         */
        PerRestore IGNORED = new PerRestore() {
            public RestoreItemTracker filter(StorageSystem storageSystem, Volume volume, TreePath mountPath, RestoreAtRebootItemTracker tracker) {
                return tracker;
            }

            @Override
            public void commit(UUID restoreId) {
            }
        };

        void commit(UUID restoreId);
    }

    @Primary
    @Component
    @Conditional(WindowsCondition.class)
    class Impl implements SystemStateRestoreRegistryService {
        private static final Logger LOGGER = LoggerFactory.getLogger(Impl.class);

        private final StringResource strRes;
        private final SystemService systemService;
        private final TreePathFactory treePathFactory;
        private final WindowsRegistryService windowsRegistryService;
        private final FileService fileService;

        @Autowired
        public Impl(
                StringResource strRes,
                SystemService systemService,
                TreePathFactory treePathFactory,
                WindowsRegistryService windowsRegistryService,
                FileService fileService
        ) {
            this.strRes = strRes;
            this.systemService = systemService;
            this.treePathFactory = treePathFactory;
            this.windowsRegistryService = windowsRegistryService;
            this.fileService = fileService;
        }

        @Override
        public PerRestore create(IssueHandler issueHandler) {
            // Builds the path %SystemRoot%\System32\config. For example, C:\Windows gives the map
            // keys C:\Windows\System32\config\SOFTWARE and ...\SYSTEM, which are compared with
            // each output's final tree path.
            String systemRoot = systemService.getEnvironmentVariable("SystemRoot");
            TreePath configPath = treePathFactory.parse(systemRoot)
                    .append("System32")
                    .append("config");
            Map<TreePath, RegistryHive> hiveMap = Maps.newHashMap();
            // The order comes from the map size before each put, so SOFTWARE gets 0 and SYSTEM
            // gets 1. The sort in commit therefore prepares and commits SOFTWARE first.
            hiveMap.put(
                    configPath.append("SOFTWARE"),
                    new RegistryHive(hiveMap.size(), WindowsRegistryRoot.HKLM, "SOFTWARE", (handler, storageSystem, volume, mountPath, path, hive) -> {
                        return new RegistryItemImpl(handler, storageSystem, volume, mountPath, path, hive);
                    }));
            hiveMap.put(
                    configPath.append("SYSTEM"),
                    new RegistryHive(hiveMap.size(), WindowsRegistryRoot.HKLM, "SYSTEM", (handler, storageSystem, volume, mountPath, path, hive) -> {
                        return new SystemRegistryItem(handler, storageSystem, volume, mountPath, path, hive);
                    }));

            return new PerRestoreImpl(issueHandler, hiveMap);
        }

        class RegistryItemImpl implements RegistryItem {
            private final IssueHandler issueHandler;
            private final StorageSystem storageSystem;
            private final Volume volume;
            private final TreePath mountPath;
            private final ItemOutputPath path;
            private final RegistryHive hive;

            RegistryItemImpl(
                    IssueHandler issueHandler,
                    StorageSystem storageSystem,
                    Volume volume,
                    TreePath mountPath,
                    ItemOutputPath path,
                    RegistryHive hive
            ) {
                this.issueHandler = issueHandler;
                this.storageSystem = storageSystem;
                this.volume = volume;
                this.mountPath = mountPath;
                this.path = path;
                this.hive = hive;
            }

            @Override
            public RegistryHive getHive() {
                return hive;
            }

            /**
             * Finds the restored interim file in the volume's entry system. It then rewrites that
             * file's metadata with the security descriptor a new file in the same directory
             * receives, and only then returns an editor that can load the file as a hive.
             */
            Editor edit() throws IOException {
                TreeEntrySystem volumeEntrySystem = storageSystem.getVolumeEntrySystem(volume, mountPath);
                MountInput mountInput = volume.getMountInput(mountPath);
                ScanItem item = locateItem(volumeEntrySystem, path.getInterimTreePath());
                setSecurityDescriptor(item, getDefaultSecurityDescriptor(volumeEntrySystem, mountInput));

                return new Editor(this, path);
            }

            /**
             * Creates an empty file with a random UUID name next to the interim file and reads the
             * descriptor the filesystem gave it. The finally block deletes that file whether the
             * read succeeds or throws. CREATE_NEW makes the write fail if the name already exists.
             */
            private ExtraData getDefaultSecurityDescriptor(TreeEntrySystem treeEntrySystem, MountInput mountInput) throws IOException {
                String tempName = UUID.randomUUID().toString();
                Path tempJavaPath = path.getInterimTreePath().toJavaPath().resolveSibling(tempName);
                TreePath tempTreePath = path.getInterimTreePath().rename(tempName);

                fileService.write(tempJavaPath, new byte[]{}, StandardOpenOption.CREATE_NEW);
                try {
                    ScanItem scanItem = locateItem(treeEntrySystem, tempTreePath);
                    return readSecurityDescriptor(mountInput, scanItem);
                } finally {
                    fileService.delete(tempJavaPath);
                }
            }

            /**
             * Anything `locate` returns that is not a `ScanItem` is reported as a missing file,
             * with the platform separator used in the message path.
             */
            private ScanItem locateItem(TreeEntrySystem treeEntrySystem, TreePath path) throws IOException {
                ScanEntry entry = treeEntrySystem.locate(path);
                if (!(entry instanceof ScanItem)) {
                    throw new NoSuchFileException(path.getDisplayPath(File.separator));
                }
                return (ScanItem) entry;
            }

            /**
             * The item input is closed by try-with-resources before the map is read. The result is
             * whatever the extra map holds under the descriptor key.
             */
            private ExtraData readSecurityDescriptor(MountInput mountInput, ScanItem item) throws IOException {
                ExtraMap extraMap;
                try (ItemInput itemInput = mountInput.openItem(item)) {
                    MetaResult metaResult = itemInput.readMeta();
                    extraMap = metaResult.getExtraMap();
                }

                return extraMap.get("WIN32_SECURITY_DESCRIPTOR");
            }

            /**
             * Writes only metadata for the existing output path. It reuses the item's size and
             * last-modified time, and the extra map holds just the descriptor. Guava's
             * `ImmutableMap.of` throws `NullPointerException` on a null value, so a missing
             * descriptor fails here.
             */
            private void setSecurityDescriptor(ScanItem item, ExtraData securityDescriptor) throws IOException {
                ExtraMap editableMap = ExtraMap.of(ImmutableMap.of("WIN32_SECURITY_DESCRIPTOR", securityDescriptor));
                MountOutput mountOutput = volume.getMountOutput(mountPath);
                ItemOutput itemOutput = mountOutput.createItem(path, item.getSize(), "STANDARD", item.getLastModified(), editableMap, true);
                itemOutput.writeMeta();
            }

            private Path resolveNewPath(UUID restoreId) {
                return resolveOutPath(restoreId, ".new");
            }

            private Path resolveOldPath(UUID restoreId) {
                return resolveOutPath(restoreId, ".old");
            }

            /**
             * Builds a sibling of the final path. For example, final name SYSTEM and restore id u
             * give "SYSTEM_u.new" or "SYSTEM_u.old" in the same directory.
             */
            private Path resolveOutPath(UUID restoreId, String suffix) {
                return path.getFinalTreePath().toJavaPath().resolveSibling(path.getFinalTreePath().getName() + "_" + restoreId + suffix);
            }

            /**
             * Does nothing for generic hives. Only the SYSTEM item overrides it.
             */
            @Override
            public void prepare(UUID restoreId) {
            }

            @Override
            public void commit(UUID restoreId) {
                // Opens the live hive key with the non-volatile and backup-restore options and
                // keeps it open through the move and the replace. The returned handle itself is
                // not used.
                try (RegistryKey ignored = windowsRegistryService.openKey(hive.getRoot(), hive.getName(), RegistryOpenOption.NON_VOLATILE, RegistryOpenOption.BACKUP_RESTORE)) {
                    Path newPath = resolveNewPath(restoreId);
                    // REPLACE_EXISTING overwrites a ".new" file left by an earlier attempt with
                    // the same restore id.
                    fileService.move(path.getInterimTreePath().toJavaPath(), newPath, StandardCopyOption.REPLACE_EXISTING);

                    Path oldPath = resolveOldPath(restoreId);
                    // Removes any existing ".old" file so the backup path passed to `replaceKey`
                    // is free.
                    fileService.deleteIfExists(oldPath);

                    windowsRegistryService.replaceKey(hive.getRoot(), hive.getName(), newPath, oldPath);
                } catch (Win32Exception | IOException ex) {
                    Issue.error("could.not.replace.0.registry", hive.getName())
                            .log(issueHandler, strRes, LOGGER, ex);
                }
            }

            /**
             * Created only by `edit` after the descriptor reset. `load` mounts the interim hive
             * file under the given name below the hive's root and returns a handle for copying
             * values into it.
             */
            private class Editor {

                private final RegistryItem registryItem;
                private final ItemOutputPath path;

                Editor(
                        RegistryItem registryItem,
                        ItemOutputPath path
                ) {
                    this.registryItem = registryItem;
                    this.path = path;
                }

                public LoadedRegistryItem load(String temporaryHiveName) {
                    windowsRegistryService.loadKey(registryItem.getHive().getRoot(), temporaryHiveName, path.getInterimTreePath().toJavaPath());
                    return new LoadedRegistryItem(registryItem, temporaryHiveName);
                }
            }
        }

        /**
         * Stands for a restored hive loaded under a temporary name. It must be closed, which
         * flushes and unloads the hive, so the edits reach the file before commit moves it.
         */
        private class LoadedRegistryItem implements AutoCloseable {
            private final RegistryItem registryItem;
            private final String temporaryHiveName;

            LoadedRegistryItem(RegistryItem registryItem, String temporaryHiveName) {
                this.registryItem = registryItem;
                this.temporaryHiveName = temporaryHiveName;
            }

            void copyString(String subKey, String keyName, String valueName) {
                copy(stringCopier(), subKey, keyName, valueName);
            }

            void copyStringArray(String subKey, String keyName, String valueName) {
                copy(stringArrayCopier(), subKey, keyName, valueName);
            }

            void copyInt(String subKey, String keyName, String valueName) {
                copy(intCopier(), subKey, keyName, valueName);
            }

            private void copy(Copier copier, String subKey, String keyName, String valueName) {
                copy(copier, registryItem.getHive().getRoot(), registryItem.getHive().getName(), temporaryHiveName, subKey, keyName, valueName);
            }

            /**
             * Makes the target value match the source. The source is the live hive's
             * CurrentControlSet and the target is the loaded hive's active ControlSet00N. If the
             * source value exists, it is copied and the key is created when missing. If it does
             * not exist, any target value is deleted. Example: hive SYSTEM, temp name
             * TALROTRO_TMP_SYSTEM, Select\Current 1, subKey Control, keyName Session Manager gives
             * SYSTEM\CurrentControlSet\Control\Session Manager as the source and
             * TALROTRO_TMP_SYSTEM\ControlSet001\Control\Session Manager as the target.
             */
            private void copy(Copier copier, WindowsRegistryRoot root, String sourceHiveName, String targetHiveName, String subKey, String keyName, String valueName) {
                String activeControllSetKey = getActiveControlset(root, targetHiveName);
                String activeSubKey = activeControllSetKey + "\\" + subKey;

                String sourceKeyPath = sourceHiveName + "\\CurrentControlSet\\" + subKey + "\\" + keyName;
                String targetKeyPath = targetHiveName + "\\" + activeSubKey + "\\" + keyName;
                if (windowsRegistryService.valueExists(root, sourceKeyPath, valueName)) {
                    if (!windowsRegistryService.keyExists(root, activeSubKey)) {
                        String targetKeyParentPath = targetHiveName + "\\" + activeSubKey;
                        // Creates keyName under the target's active subkey so the copier has a key
                        // to write into.
                        windowsRegistryService.createKey(root, targetKeyParentPath, keyName);
                    }

                    copier.copy(root, sourceKeyPath, targetKeyPath, valueName);
                } else if (windowsRegistryService.valueExists(root, targetKeyPath, valueName)) {
                    windowsRegistryService.deleteValue(root, targetKeyPath, valueName);
                }
            }

            private String getActiveControlset(WindowsRegistryRoot root, String targetHiveName) {
                // Reads the Current value under Select in the loaded hive. For example, 1 formats
                // to "ControlSet001".
                int currentlySelected = windowsRegistryService.getIntValue(root, targetHiveName + "\\Select", "Current");
                return MessageFormat.format("ControlSet00{0}", currentlySelected);
            }

            /**
             * One copier per registry value type. Each reads with the matching getter and writes
             * with the matching setter under the same value name.
             */
            private abstract class Copier {
                abstract void copy(WindowsRegistryRoot root, String sourceKeyPath, String targetKeyPath, String valueName);
            }

            Copier intCopier() {
                return new Copier() {
                    @Override
                    void copy(WindowsRegistryRoot root, String sourceKeyPath, String targetKeyPath, String valueName) {
                        int value = windowsRegistryService.getIntValue(root, sourceKeyPath, valueName);
                        windowsRegistryService.setIntValue(root, targetKeyPath, valueName, value);
                    }
                };
            }

            Copier stringCopier() {
                return new Copier() {
                    @Override
                    void copy(WindowsRegistryRoot root, String sourceKeyPath, String targetKeyPath, String valueName) {
                        String value = windowsRegistryService.getStringValue(root, sourceKeyPath, valueName);
                        windowsRegistryService.setStringValue(root, targetKeyPath, valueName, value);
                    }
                };
            }

            Copier stringArrayCopier() {
                return new Copier() {
                    @Override
                    void copy(WindowsRegistryRoot root, String sourceKeyPath, String targetKeyPath, String valueName) {
                        String[] value = windowsRegistryService.getStringArray(root, sourceKeyPath, valueName);
                        windowsRegistryService.setStringArray(root, targetKeyPath, valueName, value);
                    }
                };
            }

            @Override
            public void close() {
                // Flushes before unloading so the copied values are written into the hive file.
                windowsRegistryService.flushKey(registryItem.getHive().getRoot(), temporaryHiveName);
                windowsRegistryService.unloadKey(registryItem.getHive().getRoot(), temporaryHiveName);
            }
        }

        /**
         * SYSTEM hive item. `prepare` carries the last restore id and the pending file-rename
         * settings from the running registry into the restored hive. If prepare failed, `commit`
         * is skipped, so a SYSTEM hive without those values is not swapped in.
         */
        public class SystemRegistryItem extends RegistryItemImpl {
            private final IssueHandler issueHandler;
            private boolean prepareFailed;

            SystemRegistryItem(
                    IssueHandler issueHandler,
                    StorageSystem storageSystem,
                    Volume volume,
                    TreePath mountPath,
                    ItemOutputPath path,
                    RegistryHive hive
            ) {
                super(issueHandler, storageSystem, volume, mountPath, path, hive);
                this.issueHandler = issueHandler;
            }

            @Override
            public void prepare(UUID restoreId) {
                super.prepare(restoreId);
                // The try-with-resources block closes the loaded hive, which flushes and unloads
                // it, before this method returns and well before any commit moves the file. `edit`
                // failures land in the same catch.
                try (LoadedRegistryItem loaded = edit().load("TALROTRO_TMP_SYSTEM")) {
                    // Copies the restore id as a string, the two rename-operation lists as string
                    // arrays, and the protected-renames flag as an integer.
                    loaded.copyString("Control\\BackupRestore", "SystemStateRestore", "LastRestoreId");
                    loaded.copyStringArray("Control", "Session Manager", "PendingFileRenameOperations");
                    loaded.copyStringArray("Control", "Session Manager", "PendingFileRenameOperations2");
                    loaded.copyInt("Control", "Session Manager", "AllowProtectedRenames");
                } catch (Win32Exception | IOException ex) {
                    // The flag is recorded so the later `commit` call on this item does nothing.
                    prepareFailed = true;
                    Issue.error("could.not.prepare.0.registry", getHive().getName())
                            .log(issueHandler, strRes, LOGGER, ex);
                }
            }

            @Override
            public void commit(UUID restoreId) {
                if (!prepareFailed) {
                    super.commit(restoreId);
                }
            }
        }

        /**
         * Collects hive items while outputs are filtered and runs them in two phases at commit.
         * One instance belongs to one restore, because the item list is mutable state shared by
         * `filter` and `commit`.
         */
        static class PerRestoreImpl implements PerRestore {

            private final IssueHandler issueHandler;
            private final Map<TreePath, RegistryHive> registryPaths;
            private List<RegistryItem> registryItems;

            PerRestoreImpl(IssueHandler issueHandler, Map<TreePath, RegistryHive> registryPaths) {
                this.issueHandler = issueHandler;
                this.registryPaths = registryPaths;
                this.registryItems = Lists.newArrayList();
            }

            public RestoreItemTracker filter(StorageSystem storageSystem, Volume volume, TreePath mountPath, RestoreAtRebootItemTracker tracker) {
                // An output whose final path equals a hive path becomes an item built by that
                // hive's factory, and is not given to the tracker. An output seen twice produces
                // two items.
                return outputPath -> {
                    if (registryPaths.containsKey(outputPath.getFinalTreePath())) {
                        RegistryHive hive = registryPaths.get(outputPath.getFinalTreePath());
                        registryItems.add(hive.getItemFactory().create(issueHandler, storageSystem, volume, mountPath, outputPath, hive));
                    } else {
                        tracker.addItem(outputPath);
                    }
                };
            }

            @Override
            public void commit(UUID restoreId) {
                // Sorting by hive order fixes the processing order. The two loops make every
                // prepare finish before any commit starts.
                registryItems.sort(Comparator.comparing(x -> x.getHive().getOrder()));
                for (RegistryItem registryItem : registryItems) {
                    registryItem.prepare(restoreId);
                }
                for (RegistryItem registryItem : registryItems) {
                    registryItem.commit(restoreId);
                }
            }
        }
    }

    /**
     * Fallback implementation returning `IGNORED`, so hive files go through the normal tracker.
     * `Impl` is marked primary and registered only when the Windows condition holds.
     */
    @Component
    class Disabled implements SystemStateRestoreRegistryService {
        @Override
        public PerRestore create(IssueHandler issueHandler) {
            return PerRestore.IGNORED;
        }
    }
}
