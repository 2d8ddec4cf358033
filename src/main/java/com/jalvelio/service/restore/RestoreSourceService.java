/*
 * Resolves a backup into a BackupInfo in find, which picks the backup folder and hands it with the
 * account's encryption key to a BackupFinder. The folder is the given path, or the computed local
 * index folder for ONLINE, ROLLUP and HSM, or the first local copy or snapshot layout whose date
 * matches. That BackupInfo then feeds getFiles, which lists one folder from the mount list and
 * from the indexes of mounts that overlap it, and check, which reports which selected mounts lack
 * a local index. Both build tree paths with the layout's case rule, and the setting store and
 * credentials are fetched again on each call.
 */
package com.jalvelio.service.restore;

import com.jalvelio.StoragePlatformBackupType;
import com.jalvelio.backup.BackupDate;
import com.jalvelio.backup.BackupDescriptor;
import com.jalvelio.backup.BackupFinder;
import com.jalvelio.backup.BackupInfo;
import com.jalvelio.backup.BackupInfoFactory;
import com.jalvelio.backup.OnlineBackupLocationFactory;
import com.jalvelio.backup.layout.LayoutInfo;
import com.jalvelio.backup.layout.LayoutService;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.datapack.channel.DataPackInputChannel;
import com.jalvelio.dto.localcopy.LocalCopyModel;
import com.jalvelio.dto.tasks.BackupType;
import com.jalvelio.dto.tasks.Issue;
import com.jalvelio.dto.tasks.Level;
import com.jalvelio.dto.tasks.MountCheck;
import com.jalvelio.dto.tasks.RestoreCheckResult;
import com.jalvelio.index.IndexEntry;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.index.IndexLinkCommonEntry;
import com.jalvelio.index.IndexNodeCommonEntry;
import com.jalvelio.indexio.ExtraDataKeyFilter;
import com.jalvelio.indexio.IndexHeader;
import com.jalvelio.indexio.IndexSequentialReader;
import com.jalvelio.indexio.SequentialIndexDataInput;
import com.jalvelio.layout.MountEntry;
import com.jalvelio.layout.MountType;
import com.jalvelio.security.SecureKey;
import com.jalvelio.security.SecurityService;
import com.jalvelio.security.SecurityServiceProvider;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.SelectionIO;
import com.jalvelio.selection.SelectionNode;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.selection.schema.SelectionModel;
import com.jalvelio.service.account.AccountSettingsManager;
import com.jalvelio.service.backup.BackupLocationSource;
import com.jalvelio.service.files.model.FilesModel;
import com.jalvelio.service.files.model.Leaf;
import com.jalvelio.service.files.model.LeafItem;
import com.jalvelio.service.files.model.LeafNode;
import com.jalvelio.service.local.copy.LocalCopyFeatureService;
import com.jalvelio.service.locations.Locations;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.SnapshotImportEnabledSetting;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.TreeMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A backup prepared for restore (its layout and indexes in the local index folder, or a local
 * copy or snapshot import): finds it by date, type and path, lists one folder of it from its mount's index, and checks
 * the mounts a restore selection needs.
 */
@Component
public class RestoreSourceService {

    /**
     * Types whose folder is computed from the date under the backup history location; every other
     * type is searched for through findBackupPath.
     */
    private static final EnumSet<BackupType> ONLINE_TYPES = EnumSet.of(BackupType.ONLINE, BackupType.ROLLUP, BackupType.HSM);

    private final AccountSettingsManager accountSettingsManager;
    private final Locations locations;
    private final StringResource strRes;
    private final SecurityServiceProvider securityServiceProvider;
    private final BackupFinder backupFinder;
    private final LayoutService layoutService;
    private final LocalCopyFeatureService localCopyFeatureService;
    private final SnapshotImportEnabledSetting snapshotImportEnabledSetting;

    @Autowired
    public RestoreSourceService(AccountSettingsManager accountSettingsManager, Locations locations, StringResource strRes,
                                SecurityServiceProvider securityServiceProvider, LayoutService layoutService, BackupInfoFactory backupInfoFactory,
                                LocalCopyFeatureService localCopyFeatureService, SnapshotImportEnabledSetting snapshotImportEnabledSetting) {
        this.accountSettingsManager = accountSettingsManager;
        this.locations = locations;
        this.strRes = strRes;
        this.securityServiceProvider = securityServiceProvider;
        // The finder is built here from the same string resource, security provider and layout
        // service, not injected.
        this.backupFinder = new BackupFinder(strRes, securityServiceProvider, layoutService, backupInfoFactory);
        this.layoutService = layoutService;
        this.localCopyFeatureService = localCopyFeatureService;
        this.snapshotImportEnabledSetting = snapshotImportEnabledSetting;
    }

    /**
     * The folders that hold backups besides the online ones: the local copies while a local copy
     * is made, and the snapshot import folder while its backups are shown.
     */
    public List<BackupLocationSource> getSources(AccountCredentials credentials) {
        // Sources are added local copies first, then snapshots, and findBackupPath searches them
        // in that order.
        SettingStore settingStore = accountSettingsManager.getSettingStore();
        List<BackupLocationSource> sources = new ArrayList<>();
        LocalCopyModel localCopy = localCopyFeatureService.getModel();
        if (localCopy.isEnabled()) {
            // The credentials are only dereferenced when a local copy is enabled; the account id
            // is passed with the local copy folder.
            sources.add(BackupLocationSource.localCopies(Paths.get(localCopy.getPath()), credentials.getAccountId()));
        }
        if (snapshotImportEnabledSetting.getValue(settingStore)) {
            sources.add(BackupLocationSource.snapshots(locations.getSnapshotImportLocation().resolvePath(settingStore)));
        }
        return sources;
    }

    /**
     * The local index folder of an online backup.
     */
    public String getOnlineBackupPath(Instant date) {
        // The history root is resolved against the current setting store each time, so a changed
        // location setting applies to the next call.
        Path history = locations.getBackupHistoryLocation().resolvePath(accountSettingsManager.getSettingStore());
        return new OnlineBackupLocationFactory(history)
                .getIndexDirectoryPath(accountSettingsManager.getCredentials().getAccountId(), BackupDate.fromInstant(date))
                .toFile().getAbsolutePath();
    }

    /**
     * Without a path, an online backup is looked for in its local index folder, a local copy or
     * snapshot in the folder of its type that the backup list reads.
     */
    public Optional<BackupInfo> find(Instant date, BackupType type, Optional<String> backupPath) throws IOException {
        AccountCredentials credentials = accountSettingsManager.getCredentials();
        // Needs a StoragePlatformBackupType constant named like the BackupType; a type without one
        // makes valueOf throw IllegalArgumentException.
        StoragePlatformBackupType platformType = StoragePlatformBackupType.valueOf(type.name());
        // A given path wins; online types get their computed folder, which is not checked for
        // existence here, and the rest are searched for.
        Optional<String> path = backupPath.isPresent() ? backupPath
                : ONLINE_TYPES.contains(type) ? Optional.of(getOnlineBackupPath(date)) : findBackupPath(credentials, platformType, date);
        // Only the search can come back empty, when no source of the type holds a layout with that
        // date.
        if (path.isEmpty()) {
            return Optional.empty();
        }
        BackupDescriptor descriptor = new BackupDescriptor(platformType, path.get(), date);
        // The account's encryption key is parsed from its string form for every find.
        return backupFinder.find(SecureKey.fromString(credentials.getEncryptionKey()), descriptor,
                accountSettingsManager.getSettingStore(), credentials);
    }

    private Optional<String> findBackupPath(AccountCredentials credentials, StoragePlatformBackupType type, Instant date) throws IOException {
        for (BackupLocationSource source : getSources(credentials)) {
            if (source.getType() != type) {
                continue;
            }
            for (LayoutInfo layoutInfo : layoutService.listLayouts(source.getPath(), strRes)) {
                // Dates match in whole seconds: an Instant of 12:00:00.750 matches a layout stored
                // as the 12:00:00 epoch second, since getEpochSecond drops the fraction. The first
                // match in source order is returned.
                if (layoutInfo.getLayout().getBackupDateInSeconds() == date.getEpochSecond()) {
                    return Optional.of(layoutInfo.getBackupPath().toFile().getAbsolutePath());
                }
            }
        }
        return Optional.empty();
    }

    /**
     * A selection over the backup's paths, which are case sensitive as its layout says.
     */
    public BasicLayeredSelectionModelEditor loadSelection(BackupInfo backupInfo, SelectionModel selection) {
        BasicLayeredSelectionModelEditor editor = new BasicLayeredSelectionModelEditor();
        // Each backup gets its own factory, so paths in the selection compare with that backup's
        // case rule.
        SelectionIO.load(selection, new TreePathFactory(backupInfo.getLayout().isCaseSensitive()).create(), editor);
        return editor;
    }

    /**
     * The children of one folder of the backup: the folders that lead to mounts below it, and the
     * entries its mount's index lists directly under it.
     */
    public FilesModel getFiles(BackupInfo backupInfo, String[] requestedPath, BasicSelectionModel selectionModel) throws IOException {
        TreePath parent = new TreePathFactory(backupInfo.getLayout().isCaseSensitive()).create(requestedPath);
        // A TreeMap keyed by name keeps the listing sorted by String order and lets a later put
        // for the same name replace an earlier entry.
        Map<String, Leaf> leaves = new TreeMap<>();
        for (MountEntry mount : backupInfo.getMounts()) {
            TreePath mountPath = mount.getPath();
            // META mounts are never listed or read.
            if (mount.getType() == MountType.META) {
                continue;
            }
            // A mount below the folder adds only the element right after the folder's own
            // elements. Example: folder /data with mounts /data/a/b then /data/a gives one entry a
            // marked NORMAL, since putIfAbsent keeps the first; in the other order it would be
            // MOUNT.
            if (parent.isAncestorOf(mountPath)) {
                String name = mountPath.elementAt(parent.getElementCount() + 1).getName();
                // MOUNT only when the mount path is exactly one element longer than the folder.
                LeafNode.Variant variant = mountPath.getElementCount() == parent.getElementCount() + 1 ? LeafNode.Variant.MOUNT : LeafNode.Variant.NORMAL;
                leaves.putIfAbsent(name, new LeafNode(name, variant, OptionalLong.empty(), OptionalLong.empty(), null));
            } else if (mountPath.startsWith(parent) || parent.startsWith(mountPath)) {
                // Reached when the mount is the folder or contains it; mounts on other branches
                // are skipped. Index entries use put, so they replace a node of the same name
                // added from the mount list.
                readChildren(backupInfo, mount, parent, leaves);
            }
        }
        return new FilesModel(requestedPath, selectionModel, new ArrayList<>(leaves.values()));
    }

    private void readChildren(BackupInfo backupInfo, MountEntry mount, TreePath parent, Map<String, Leaf> leaves) throws IOException {
        // The security service, channel and reader are all closed by try-with-resources, also when
        // reading throws; the channel is opened with the index magic and the backup key.
        try (SecurityService securityService = securityServiceProvider.create();
             DataPackInputChannel channel = new DataPackInputChannel(IndexHeader.MAGIC,
                     backupInfo.getMountInput(mount.getIndexId()).openIndexChannel(), backupInfo.getBackupKey(), securityService);
             IndexSequentialReader reader = new IndexSequentialReader(new SequentialIndexDataInput(ExtraDataKeyFilter.DEFAULT, channel, strRes))) {
            // The header is read before any readEntry call.
            reader.header();
            IndexEntry entry;
            // Reads the whole index until readEntry returns null, keeping only entries whose
            // direct parent is the folder, so each listing costs a full pass over the mount's
            // index.
            while ((entry = reader.readEntry()) != null) {
                if (entry instanceof IndexItemCommonEntry item && parent.isParentOf(item.getPath())) {
                    // Files are items with the link flag false, their scanned size and both
                    // timestamps.
                    leaves.put(item.getName(), new LeafItem(item.getName(), false, OptionalLong.of(item.getScannedSize()),
                            OptionalLong.of(item.getLastModified()), OptionalLong.of(item.getLastAccessed()), null, null));
                } else if (entry instanceof IndexNodeCommonEntry node && parent.isParentOf(node.getPath())) {
                    leaves.put(node.getName(), new LeafNode(node.getName(), LeafNode.Variant.NORMAL,
                            OptionalLong.of(node.getLastModified()), OptionalLong.of(node.getLastAccessed()), null));
                } else if (entry instanceof IndexLinkCommonEntry link && parent.isParentOf(link.getPath())) {
                    // Links are items with the link flag set and no size.
                    leaves.put(link.getName(), new LeafItem(link.getName(), true, OptionalLong.empty(),
                            OptionalLong.of(link.getLastModified()), OptionalLong.of(link.getLastAccessed()), null, null));
                }
            }
        }
    }

    /**
     * One entry per mount that the selection reaches; a mount whose index is not in the local
     * folder gets an error.
     */
    public RestoreCheckResult check(BackupInfo backupInfo, SelectionModel selection) {
        // The selection is built once; a mount is checked unless the answer is exactly No, so a
        // partly included mount is still checked.
        BasicSelectionModel selectionModel = loadSelection(backupInfo, selection).build();
        RestoreCheckResult result = new RestoreCheckResult();
        for (MountEntry mount : backupInfo.getMounts()) {
            if (mount.getType() == MountType.META
                    || selectionModel.isIncluded(new SelectionNode(mount.getPath())) == InclusionResult.No) {
                continue;
            }
            MountCheck check = new MountCheck();
            // The mount point is shown with "/" as separator whatever the platform.
            check.setMountPoint(mount.getPath().getDisplayPath("/"));
            // Only the presence of the index is checked, not whether it can be read or decrypted.
            if (!backupInfo.getMountInput(mount.getIndexId()).exists()) {
                Issue issue = new Issue();
                issue.setLevel(Level.ERROR);
                issue.setKey("restore.mount.index.missing");
                check.getIssues().add(issue);
            }
            // Mounts without an issue are added too, with an empty issue list.
            result.getMounts().add(check);
        }
        return result;
    }
}
