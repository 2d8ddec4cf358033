/*
 * Builds, for each stubbing run, the planners that decide which scanned files on each mount may
 * become stubs and which existing stubs may stay stubbed. createFactory stores the run parameters
 * in a Factory. Factory.create builds the archiving selection, the System State selection found
 * through a shadow copy client, and the override exclude paths, then returns a Planner. Callers
 * register storage, archive and backup mounts on the Planner, then call build to get a StubMount
 * for each supported mount path. Each StubMount carries a MountCandidateSelector that chains the
 * time, size, open-file, System State and selection checks, or a disabled pair when the mount's
 * selection or last-access state rules stubbing out.
 */
package com.jalvelio.service.stubs;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.Closeables;
import com.jalvelio.common.SpecialPath;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.treepath.NetworkPath;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.SelectionItem;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.SelectionNode;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.selection.basic.BasicStandardSelectionEditor;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.ArchivingMaximumFileSizeSetting;
import com.jalvelio.shared.settings.ArchivingMinimumFileSizeSetting;
import com.jalvelio.shared.settings.ArchivingOverrideSystemStateNodesSetting;
import com.jalvelio.vss.VolumeShadowCopyService;
import com.jalvelio.vss.VssBackupSpec;
import com.jalvelio.vss.VssClient;
import com.jalvelio.vss.VssFileSpecBackupType;
import com.jalvelio.vss.model.VssPathResolver;
import com.jalvelio.vss.model.VssPathResolverProvider;
import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.vss.model.VssTreeModelToFileSelectionFileDescriptorTranslator;
import com.jalvelio.vss.model.VssTreeModelToFileSelectionTranslator;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Service for creating archive planners used in stubbing.
 */
@Component
class ArchivePlannerService {

    /**
     * Shared by the static selector classes and the planner: debug lines say why an item is passed
     * over, and info lines say why stubbing is on or off for a mount.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ArchivePlannerService.class);

    private final StringResource strRes;
    private final TreePathFactory treePathFactory;
    private final VolumeShadowCopyService volumeShadowCopyService;
    private final VssPathResolverProvider vssPathResolverProvider;
    private final SettingStore settingStore;
    /**
     * The settings objects hold no values themselves; each getValue or getExcludePaths call reads
     * from settingStore, so size limits are read again for every mount selector and exclude paths
     * again for every planner.
     */
    private final ArchivingMinimumFileSizeSetting archivingMinimumFileSizeSetting;
    private final ArchivingMaximumFileSizeSetting archivingMaximumFileSizeSetting;
    private final ArchivingOverrideSystemStateNodesSetting archivingOverrideSystemStateNodesSetting;

    /**
     * Spring injects every collaborator; the constructor only stores them, so it does no work and
     * reads no settings.
     */
    @Autowired
    ArchivePlannerService(
            final StringResource strRes,
            final TreePathFactory treePathFactory,
            final VolumeShadowCopyService volumeShadowCopyService,
            final VssPathResolverProvider vssPathResolverProvider,
            final SettingStore settingStore,
            final ArchivingMinimumFileSizeSetting archivingMinimumFileSizeSetting,
            final ArchivingMaximumFileSizeSetting archivingMaximumFileSizeSetting,
            final ArchivingOverrideSystemStateNodesSetting archivingOverrideSystemStateNodesSetting) {
        this.strRes = strRes;
        this.treePathFactory = treePathFactory;
        this.volumeShadowCopyService = volumeShadowCopyService;
        this.vssPathResolverProvider = vssPathResolverProvider;
        this.settingStore = settingStore;
        this.archivingMinimumFileSizeSetting = archivingMinimumFileSizeSetting;
        this.archivingMaximumFileSizeSetting = archivingMaximumFileSizeSetting;
        this.archivingOverrideSystemStateNodesSetting = archivingOverrideSystemStateNodesSetting;
    }

    /**
     * Only stores the parameters in a Factory. The selection model is not built from editor until
     * create is called, so changes made to editor before then are still seen.
     */
    ArchivePlanner.Factory createFactory(
            final Instant stubTime,
            final boolean lastAccessUpdateRequired,
            final Instant lastAccessUpdateCompleteTime,
            final BasicLayeredSelectionModelEditor editor,
            final CancellationToken cancellationToken,
            final boolean identifyNewStubs) {
        return new Factory(
                stubTime,
                lastAccessUpdateRequired,
                lastAccessUpdateCompleteTime,
                editor,
                cancellationToken,
                identifyNewStubs);
    }

    /**
     * Stub candidate selector to exclude items which are included in the System State.
     */
    static class SystemStateSelector implements StubCandidateSelector {

        /**
         * Selection built from the shadow copy writers; an item this model answers Yes for is held
         * back from stubbing.
         */
        private final SelectionModel systemStateSelectionModel;
        /**
         * Subtrees that skip the System State check; these come from the override setting.
         */
        private final List<TreePath> excludedPaths;

        SystemStateSelector(final SelectionModel systemStateSelectionModel, final List<TreePath> excludedPaths) {
            this.systemStateSelectionModel = systemStateSelectionModel;
            this.excludedPaths = excludedPaths;
        }

        /**
         * True only when the item lies under none of excludedPaths and the System State model
         * answers Yes. Example: with excludedPaths holding a and the model including a/b, item a/b
         * gives notExcludedByPath false, so the result is false and the item stays a candidate.
         */
        private boolean isIncludedBySystemState(final SelectionItem item) {
            final boolean notExcludedByPath = excludedPaths
                    .stream()
                    .noneMatch((excludePath) -> item.getPath().startsWith(excludePath));
            final boolean excludedBySystemState = systemStateSelectionModel
                    .isIncluded(item) == InclusionResult.Yes;
            return notExcludedByPath && excludedBySystemState;
        }

        @Override
        public boolean shouldEntryBeStubbed(final ScanItem scanItem) {
            // Keys the item by path and last-modified time, the same pair
            // ArchivingSelectionSelector uses, so both models judge an item from the same data.
            final SelectionItem item = new SelectionItem(scanItem.getPath(), scanItem.getLastModified());
            if (isIncludedBySystemState(item)) {
                LOGGER.debug("Item {} will not be stubbed (included by system state)", item.getPath());
                return false;
            }
            return true;
        }
    }

    /**
     * Stub candidate selector to choose candidates that are selected by archiving selection.
     */
    private static class ArchivingSelectionSelector implements StubCandidateSelector {

        private final SelectionModel selectionModel;

        ArchivingSelectionSelector(final SelectionModel selectionModel) {
            this.selectionModel = selectionModel;
        }

        /**
         * Only Yes counts; any other InclusionResult rejects the item.
         */
        private boolean isIncludedByModel(final SelectionItem item) {
            return selectionModel.isIncluded(item) == InclusionResult.Yes;
        }

        @Override
        public boolean shouldEntryBeStubbed(final ScanItem scanItem) {
            final SelectionItem item = new SelectionItem(scanItem.getPath(), scanItem.getLastModified());
            if (!isIncludedByModel(item)) {
                LOGGER.debug("Item {} will not be stubbed (not included by selection)", item.getPath());
                return false;
            }
            return true;
        }
    }

    /**
     * Stub candidate selector for stubbing to exclude items which are smaller than desired size.
     */
    private static class MinimumFileSizeSelector implements StubCandidateSelector {

        private final long limit;

        MinimumFileSizeSelector(final long limit) {
            this.limit = limit;
        }

        @Override
        public boolean shouldEntryBeStubbed(final ScanItem item) {
            // Strictly less than, so a file of exactly limit bytes passes. Example: with limit
            // 4096, size 4095 is rejected and size 4096 is kept.
            if (item.getSize() < limit) {
                LOGGER.debug("Item {} will not be stubbed (too small)", item.getPath());
                return false;
            }
            return true;
        }
    }

    /**
     * Stub candidate selector for stubbing to exclude items which are larger than desired size.
     */
    private static class MaximumFileSizeSelector implements StubCandidateSelector {

        private final long limit;

        MaximumFileSizeSelector(final long limit) {
            this.limit = limit;
        }

        @Override
        public boolean shouldEntryBeStubbed(final ScanItem item) {
            // Strictly greater than: with limit 1000000, size 1000000 passes and 1000001 is
            // rejected.
            if (item.getSize() > limit) {
                LOGGER.debug("Item {} will not be stubbed (too large)", item.getPath());
                return false;
            }
            return true;
        }
    }

    /**
     * Puts two StubCandidateSelector chains behind the two roles a StubMount needs. The first
     * decides new stubs; the second decides whether an existing stub stays stubbed.
     */
    private static class MountCandidateSelector
            implements StubCandidateSelector, RehydrateCandidateSelector {

        /**
         * Shared instance for any mount that is not allowed to stub; both sides answer whatever NO
         * answers for each item.
         */
        static MountCandidateSelector DISABLED = new MountCandidateSelector(
                StubCandidateSelector.NO, StubCandidateSelector.NO);

        private final StubCandidateSelector stubCandidateSelector;
        private final StubCandidateSelector rehydrateCandidateSelector;

        MountCandidateSelector(
                final StubCandidateSelector stubCandidateSelector,
                final StubCandidateSelector rehydrateCandidateSelector) {
            this.stubCandidateSelector = stubCandidateSelector;
            this.rehydrateCandidateSelector = rehydrateCandidateSelector;
        }

        @Override
        public boolean shouldEntryBeStubbed(final ScanItem item) {
            return stubCandidateSelector.shouldEntryBeStubbed(item);
        }

        @Override
        public boolean shouldEntryRemainStubbed(final ScanItem item) {
            // The rehydrate chain is also a stub selector, so it is asked shouldEntryBeStubbed; a
            // true answer means the entry stays stubbed.
            return rehydrateCandidateSelector.shouldEntryBeStubbed(item);
        }
    }

    /**
     * Non-static so it can read the service's settings and collaborators; holds the fixed
     * parameters of one run, shared by every Planner it creates.
     */
    private class Factory implements ArchivePlanner.Factory {

        private final Instant stubTime;
        /**
         * Used in createMountSelector together with lastAccessUpdateCompleteTime to decide whether
         * a mount whose last-access tracking has not passed the check may still stub.
         */
        private final boolean lastAccessUpdateRequired;
        private final Instant lastAccessUpdateCompleteTime;
        private final BasicLayeredSelectionModelEditor selectionModelEditor;
        private final CancellationToken cancellationToken;
        /**
         * When false, both the new-stub selection check and the System State check become NO, and
         * no shadow copy discovery runs.
         */
        private final boolean identifyNewStubs;

        Factory(
                final Instant stubTime,
                final boolean lastAccessUpdateRequired,
                final Instant lastAccessUpdateCompleteTime,
                final BasicLayeredSelectionModelEditor selectionModelEditor,
                final CancellationToken cancellationToken,
                final boolean identifyNewStubs) {
            this.stubTime = stubTime;
            this.lastAccessUpdateRequired = lastAccessUpdateRequired;
            this.lastAccessUpdateCompleteTime = lastAccessUpdateCompleteTime;
            this.selectionModelEditor = selectionModelEditor;
            this.cancellationToken = cancellationToken;
            this.identifyNewStubs = identifyNewStubs;
        }

        @Override
        public ArchivePlanner create(final List<Volume> volumes) {
            // Each call builds a fresh selection model, so each planner from the same factory sees
            // the editor's state at the moment it was created.
            final BasicSelectionModel selectionModel = selectionModelEditor.build();
            final StubCandidateSelector archivingSelectionSelector =
                    createArchivingSelectionSelector(selectionModel);
            // Exclude paths are read from settings on every create, even when identifyNewStubs is
            // false and the list goes unused.
            final StubCandidateSelector systemStateSelector =
                    createSystemStateSelector(volumes, archivingOverrideSystemStateNodesSetting
                            .getExcludePaths(settingStore, treePathFactory));
            // Both selectors are shared by every mount this planner builds.
            return new Planner(selectionModel, archivingSelectionSelector, systemStateSelector);
        }

        private StubCandidateSelector createArchivingSelectionSelector(
                final BasicSelectionModel selectionModel) {
            // When new stubs are not being identified, NO rejects every entry. The remain-stubbed
            // side builds its own selection selector, so existing stubs are judged by the
            // selection as usual.
            if (!identifyNewStubs) {
                return StubCandidateSelector.NO;
            }
            return new ArchivingSelectionSelector(selectionModel);
        }

        private StubCandidateSelector createSystemStateSelector(
                final List<Volume> volumes, final List<TreePath> excludedPaths) {
            if (!identifyNewStubs) {
                return StubCandidateSelector.NO;
            }

            // Logs the overriding paths once per planner, each display path in quotes and joined
            // with commas; paths a and b become "a", "b".
            if (!excludedPaths.isEmpty()) {
                LOGGER.info(strRes.format("stublet.archive.systemstate.check.disabled.for.0",
                        excludedPaths
                                .stream()
                                .map(treePath -> String.format("\"%s\"", treePath
                                        .getDisplayPath(File.separator)))
                                .reduce((s1, s2) -> String.format("%s, %s", s1, s2))
                                .orElse("EMPTY")
                ));
            }

            // Shadow copy discovery happens only here, once per planner, and only after the
            // identifyNewStubs check has passed.
            return new SystemStateSelector(discoverSystemStateSelection(volumes), excludedPaths);
        }

        private SelectionModel discoverSystemStateSelection(final List<Volume> volumes) {
            // The resolver is built from the given volumes and passed to the translator below.
            final VssPathResolver vssPathResolver = vssPathResolverProvider.create(volumes);

            final BasicLayeredSelectionModelEditor selectionModelEditor =
                    new BasicLayeredSelectionModelEditor();
            // try-with-resources closes the client when the block ends; the translated selection
            // stays in selectionModelEditor, which is built after the close.
            try (final VssClient vssClient =
                         volumeShadowCopyService.createIssueIgnoringClient()) {
                // Initialises the client with discoverAll before reading the writer model, and
                // passes the run's cancellationToken through.
                vssClient.initializeForBackup(cancellationToken, VssBackupSpec.discoverAll());
                final VssTreeModel writerModel = vssClient.getWriterModel();
                final VssTreeModelToFileSelectionFileDescriptorTranslator fileDescriptorTranslator =
                        new VssTreeModelToFileSelectionFileDescriptorTranslator(
                                treePathFactory.isCaseSensitive());
                // Only file specs of the full-backup-required type are translated, against an
                // empty base selection, into a layer owned by Authority.ShadowCopyFeature.
                final VssTreeModelToFileSelectionTranslator translator =
                        new VssTreeModelToFileSelectionTranslator(fileDescriptorTranslator, vssPathResolver,
                                VssFileSpecBackupType.VSS_FSBT_FULL_BACKUP_REQUIRED,
                                SelectionModel.EMPTY, strRes);
                translator.apply(
                        writerModel,
                        selectionModelEditor.getLayerEditor(Authority.ShadowCopyFeature),
                        new BasicStandardSelectionEditor(Authority.ShadowCopyFeature));
            }
            return selectionModelEditor.build();
        }

        /**
         * Collects mounts by path through the add methods and turns them into StubMounts in build;
         * each add returns this so calls can be chained.
         */
        private class Planner implements ArchivePlanner {

            private final SelectionModel selectionModel;
            private final StubCandidateSelector archivingSelectionSelector;
            private final StubCandidateSelector systemStateSelector;

            /**
             * Only storage and archive mounts add their path here, so build makes mounts for those
             * paths alone; a backup mount at any other path is never used.
             */
            private final ImmutableSet.Builder<TreePath> mountPaths = ImmutableSet.builder();
            /**
             * Guava's map builder rejects duplicate keys when built, so registering two storage
             * mounts for one path makes build throw IllegalArgumentException.
             */
            private final ImmutableMap.Builder<TreePath, StorageInput.Mount> storageMounts =
                    ImmutableMap.builder();
            private final ImmutableMap.Builder<TreePath, ArchiveInput.Mount> archiveMounts =
                    ImmutableMap.builder();
            private final ImmutableMap.Builder<TreePath, BackupInput.Mount> backupMountsForStubbing =
                    ImmutableMap.builder();
            private final ImmutableMap.Builder<TreePath, BackupInput.Mount> backupMountsForRehydration =
                    ImmutableMap.builder();

            Planner(
                    final SelectionModel selectionModel,
                    final StubCandidateSelector archivingSelectionSelector,
                    final StubCandidateSelector systemStateSelector) {
                this.selectionModel = selectionModel;
                this.archivingSelectionSelector = archivingSelectionSelector;
                this.systemStateSelector = systemStateSelector;
            }

            @Override
            public ArchivePlanner addStorageMount(final StorageInput.Mount mount) {
                mountPaths.add(mount.getPath());
                storageMounts.put(mount.getPath(), mount);
                return this;
            }

            @Override
            public ArchivePlanner addArchiveMount(final ArchiveInput.Mount mount) {
                mountPaths.add(mount.getPath());
                archiveMounts.put(mount.getPath(), mount);
                return this;
            }

            @Override
            public ArchivePlanner addBackupMountForStubbing(final BackupInput.Mount mount) {
                // Does not touch mountPaths; this mount only matters if a storage or archive mount
                // shares its path.
                backupMountsForStubbing.put(mount.getPath(), mount);
                return this;
            }

            @Override
            public ArchivePlanner addBackupMountForRehydration(final BackupInput.Mount mount) {
                backupMountsForRehydration.put(mount.getPath(), mount);
                return this;
            }

            /**
             * Special and network paths get no StubMount, and no output mount is created for them.
             */
            private boolean isMountPointSupported(final TreePath mountPath) {
                return !SpecialPath.isSpecialPath(mountPath) &&
                        !NetworkPath.isNetworkPath(mountPath);
            }

            /**
             * Passes only when tracking was enabled at or before lastAccessUpdateCompleteTime.
             * Example: enabled at t=10 with completion at t=12 passes; enabled at t=13 fails, and
             * so does an empty Optional.
             */
            private boolean isLastAccessUpdateOk(
                    final Optional<Instant> lastAccessUpdateEnabledTime) {
                return lastAccessUpdateEnabledTime.isPresent() &&
                        !lastAccessUpdateEnabledTime.get().isAfter(lastAccessUpdateCompleteTime);
            }

            /**
             * The stub chain joins, with and, these checks: not modified or accessed after
             * stubTime, size within both setting limits, the mount's open-file check, System
             * State, and archiving selection. The remain-stubbed chain checks only modification
             * time and a selection selector built here, so it still uses the selection when
             * identifyNewStubs has made the stub-side check NO.
             */
            private MountCandidateSelector createMountCandidateSelector(
                    final StorageInput.Mount storageMount) {
                return new MountCandidateSelector(
                        StubCandidateSelector.and(
                                new RecentlyModifiedSelector(),
                                new RecentlyAccessedSelector(),
                                new MinimumFileSizeSelector(archivingMinimumFileSizeSetting.getValue(settingStore)),
                                new MaximumFileSizeSelector( archivingMaximumFileSizeSetting.getValue(settingStore)),
                                storageMount.getOpenFileSelector(),
                                systemStateSelector,
                                archivingSelectionSelector),
                        StubCandidateSelector.and(
                                new RecentlyModifiedSelector(),
                                new ArchivingSelectionSelector(selectionModel)));
            }

            /**
             * Checks run in order. A mount root the selection answers No for is disabled first. A
             * passed last-access check, or a run that does not require one, then enables the
             * mount. Otherwise it is disabled, logged as in progress when a tracking time exists
             * but is too late, and as not enabled when there is none. Example: a required run with
             * tracking enabled at t=13 and completion at t=12 is logged as in progress.
             */
            private MountCandidateSelector createMountSelector(
                    final StorageInput.Mount storageMount,
                    final SelectionModel selectionModel) {
                // Only No disables here; any other answer for the mount root leaves the decision
                // to the checks below.
                if (selectionModel.isIncluded(
                        new SelectionNode(storageMount.getPath())) == InclusionResult.No) {
                    LOGGER.info(strRes.format("stublet.stubbing.disabled.not.selected",
                            storageMount.getPath().getDisplayPath(File.separator)));
                    return MountCandidateSelector.DISABLED;
                }

                final Optional<Instant> lastAccessUpdateEnabledTime =
                        storageMount.getLastAccessUpdateEnabledTime();
                if (isLastAccessUpdateOk(lastAccessUpdateEnabledTime)) {
                    LOGGER.info(strRes.format("stublet.stubbing.enabled.last.access.update.check.passed",
                            storageMount.getPath().getDisplayPath(File.separator)));
                    return createMountCandidateSelector(storageMount);
                }

                if (!lastAccessUpdateRequired) {
                    LOGGER.info(strRes.format("stublet.stubbing.enabled.last.access.update.check.disabled",
                            storageMount.getPath().getDisplayPath(File.separator)));
                    return createMountCandidateSelector(storageMount);
                }

                if (lastAccessUpdateEnabledTime.isPresent()) {
                    LOGGER.info(strRes.format("stublet.stubbing.disabled.last.access.update.in.progress",
                            storageMount.getPath().getDisplayPath(File.separator)));
                    return MountCandidateSelector.DISABLED;
                }

                LOGGER.info(strRes.format("stublet.stubbing.disabled.last.access.update.not.enabled",
                        storageMount.getPath().getDisplayPath(File.separator)));
                return MountCandidateSelector.DISABLED;
            }

            /**
             * Inner class so it can read the factory's stubTime; a file modified exactly at
             * stubTime is not after it and stays a candidate.
             */
            private class RecentlyModifiedSelector implements StubCandidateSelector {

                @Override
                public boolean shouldEntryBeStubbed(final ScanItem item) {
                    if (recentlyModified(item)) {
                        LOGGER.debug("Item {} will not be stubbed (recently modified)", item.getPath());
                        return false;
                    }
                    return true;
                }

                private boolean recentlyModified(final ScanItem item) {
                    // getLastModified is read as epoch milliseconds and compared with stubTime.
                    return Instant.ofEpochMilli(item.getLastModified()).isAfter(stubTime);
                }
            }

            /**
             * Same rule for last access: an access time after stubTime, read as epoch
             * milliseconds, rejects the item, and one exactly at stubTime passes.
             */
            private class RecentlyAccessedSelector implements StubCandidateSelector {

                @Override
                public boolean shouldEntryBeStubbed(final ScanItem item) {
                    if (recentlyAccessed(item)) {
                        LOGGER.debug("Item {} will not be stubbed (recently accessed)",
                                item.getPath());
                        return false;
                    }
                    return true;
                }

                private boolean recentlyAccessed(final ScanItem item) {
                    return Instant.ofEpochMilli(item.getLastAccessed()).isAfter(stubTime);
                }
            }

            @Override
            @SuppressFBWarnings(value = "NP_NULL_ON_SOME_PATH_FROM_RETURN_VALUE")
            public List<StubMount> build(final ArchiveOutput archiveOutput) throws IOException {
                // The builders are turned into immutable snapshots first, so a duplicate key in
                // any map fails here, before any output mount is created.
                final ImmutableSet<TreePath> mountPaths = this.mountPaths.build();
                final ImmutableMap<TreePath, StorageInput.Mount> storageMounts =
                        this.storageMounts.build();
                final ImmutableMap<TreePath, ArchiveInput.Mount> archiveMounts =
                        this.archiveMounts.build();
                final ImmutableMap<TreePath, BackupInput.Mount> backupMountsForStubbing =
                        this.backupMountsForStubbing.build();
                final ImmutableMap<TreePath, BackupInput.Mount> backupMountsForRehydration =
                        this.backupMountsForRehydration.build();

                final ImmutableList.Builder<StubMount> mounts = ImmutableList.builder();
                try {
                    for (final TreePath mountPath : mountPaths) {
                        if (!isMountPointSupported(mountPath)) {
                            continue;
                        }
                        // Fallbacks for paths with no registered backup mount, with empty finders
                        // on both sides.
                        final BackupInput.Mount defaultBackupMountForStubbing =
                                BackupInput.Mount.empty(
                                        mountPath,
                                        BackupInput.Mount.FinderForStubbing.EMPTY,
                                        BackupInput.Mount.FinderForRehydration.EMPTY);
                        final BackupInput.Mount defaultBackupMountForRehydration =
                                BackupInput.Mount.empty(
                                        mountPath,
                                        BackupInput.Mount.FinderForStubbing.EMPTY,
                                        BackupInput.Mount.FinderForRehydration.EMPTY);
                        // A path registered only as an archive mount gets an empty storage mount
                        // here, which makes it OFFLINE below.
                        final StorageInput.Mount storageMount = storageMounts
                                .getOrDefault(mountPath, StorageInput.Mount.empty(mountPath));
                        final ArchiveInput.Mount archiveMount = archiveMounts
                                .getOrDefault(mountPath, ArchiveInput.Mount.empty(mountPath));
                        final StubMount.BackupInputMountForStubbing backupMountForStubbing =
                                backupMountsForStubbing.getOrDefault(
                                        mountPath, defaultBackupMountForStubbing);
                        final StubMount.BackupInputMountForRehydration backupMountForRehydration =
                                backupMountsForRehydration.getOrDefault(
                                        mountPath, defaultBackupMountForRehydration);
                        // Can throw IOException; the catch below deals with the mounts already
                        // added to the list.
                        final ArchiveOutput.Mount outputMount = archiveOutput.createMount(mountPath);

                        final StubMount.State state;
                        // OFFLINE when no storage mount was registered for the path, or when the
                        // registered one reports itself empty.
                        if (storageMount.isEmpty()) {
                            state = StubMount.State.OFFLINE;
                        } else {
                            state = StubMount.State.ONLINE;
                        }

                        // Also built for OFFLINE mounts, from the empty storage mount.
                        final MountCandidateSelector selector =
                                createMountSelector(storageMount, selectionModel);
                        // The same selector is passed twice, as the stub selector and as the
                        // rehydrate selector, because MountCandidateSelector fills both roles.
                        mounts.add(new StubMount(
                                mountPath,
                                state,
                                storageMount,
                                archiveMount,
                                backupMountForStubbing,
                                backupMountForRehydration,
                                outputMount,
                                selector,
                                selector));
                    }
                } catch (IOException ex) {
                    // On failure, the StubMounts built so far go to closeSuppressed along with the
                    // cause, and its result is thrown, so no partial list is returned.
                    throw Closeables.closeSuppressed(mounts.build(), ex);
                }
                return mounts.build();
            }
        }
    }
}
