/*
 * Builds the Windows view of storage for the scanning code: the volume list, tree entry systems,
 * mount outputs, volume flushing and open-file lookup. Volumes are enumerated once through the
 * volume API and cached. Local volumes come first, then the registered network volumes, then
 * HarddiskVolume devices exposed through the global root. When import roots are supplied,
 * placeholder volumes are built from those roots instead. Native disk access goes through the disk
 * API, and open files are reported by an agent driver obtained from a supplier on each call.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.treepath.NetworkPath;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.disk.DriveType;
import com.jalvelio.disk.ExclusiveWriteAccessCheck;
import com.jalvelio.disk.GrantedAccess;
import com.jalvelio.disk.MountInputService;
import com.jalvelio.disk.MountOutputFactory;
import com.jalvelio.disk.NetworkVolume;
import com.jalvelio.disk.OpenFileHandles;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.disk.TreeEntrySystem;
import com.jalvelio.disk.VolumeFunctions;
import com.jalvelio.scan.DecomposedTreePath;
import com.jalvelio.scan.Device;
import com.jalvelio.scan.FileId;
import com.jalvelio.scan.MountOutput;
import com.jalvelio.scan.NetworkDevice;
import com.jalvelio.scan.TreePathDecomposer;
import com.jalvelio.scan.Volume;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.talrotro.agent.driver.AgentDriver;
import com.talrotro.agent.driver.AgentDriverException;
import com.talrotro.agent.driver.OpenFile;

import jakarta.annotation.Nonnull;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class Win32StorageSystem implements StorageSystem {

    private static final Logger LOGGER = LoggerFactory.getLogger(Win32StorageSystem.class);

    private static final String NTFS = "NTFS";
    private final Win32VolumeApi volumeApi;
    private final Win32DiskApi diskApi;
    private final VolumeFilter volumeFilterService;
    private final TreePathFactory treePathFactory;
    private final MountInputService mountInputService;
    private final MountOutputFactory mountOutputFactory;
    private final EnumSet<Win32Option> options;
    private final StringResource strRes;
    /**
     * Registered network volumes keyed by share path and device, kept in insertion order so
     * listVolumes appends them in the order they were added.
     */
    private final LinkedHashMap<NetworkVolumeKey, NetworkVolume> networkVolumes = new LinkedHashMap<>(3);
    private final BackupReparseDataSupport backupReparseDataSupport;
    private final Win32ItemStubSupport stubSupport;
    private final Supplier<AgentDriver> agentDriverFactory;
    /**
     * When non-null, listVolumes builds one placeholder volume per root instead of querying the
     * system.
     */
    private final Collection<TreePath> fakeVolumeRoots;

    /**
     * Map key that treats two network volumes as the same only when both the share path and the
     * device grouping are equal.
     */
    private static class NetworkVolumeKey {

        private final NetworkPath path;
        private final NetworkDevice device;

        NetworkVolumeKey(NetworkPath path, NetworkDevice device) {
            this.path = path;
            this.device = device;
        }

        @Override
        public boolean equals(Object o) {

            if (this == o) {
                return true;
            }
            if (!(o instanceof NetworkVolumeKey)) {
                return false;
            }
            NetworkVolumeKey that = (NetworkVolumeKey) o;
            return Objects.equals(path, that.path) && Objects.equals(device, that.device);
        }

        @Override
        public int hashCode() {
            return Objects.hash(path, device);
        }
    }

    /**
     * Lazily filled by listVolumes and then reused for every later call.
     */
    private List<Volume> volumes = null;

    Win32StorageSystem(Win32VolumeApi volumeApi, Win32DiskApi diskApi, VolumeFilter volumeFilter,
            MountInputService mountInputService, Win32MountOutputFactory.Builder mountOutputFactoryBuilder,
            EnumSet<Win32Option> options,
            TreePathFactory treePathFactory,
            @Nonnull StringResource strRes,
            BackupReparseDataSupport backupReparseDataSupport,
            Win32ItemStubSupport stubSupport,
            Supplier<AgentDriver> agentDriverFactory,
            Collection<TreePath> fakeVolumeRoots) {
        this.volumeApi = volumeApi;
        this.diskApi = diskApi;
        this.volumeFilterService = volumeFilter;
        this.treePathFactory = Preconditions.checkNotNull(treePathFactory, "treePathFactory");
        this.mountInputService = Preconditions.checkNotNull(mountInputService, "mountInputService");
        // The factory is created with a callback into this instance, so it exists before the
        // remaining fields are assigned.
        this.mountOutputFactory = Preconditions.checkNotNull(mountOutputFactoryBuilder, "mountOutputFactory")
                .create(diskApi, strRes, new MountOutputRestoreMetaStreamBuilderFactoryImpl(this));
        this.options = Preconditions.checkNotNull(options, "options");
        this.strRes = Preconditions.checkNotNull(strRes, "strRes");
        this.backupReparseDataSupport = backupReparseDataSupport;
        this.stubSupport = stubSupport;
        this.agentDriverFactory = agentDriverFactory;
        this.fakeVolumeRoots = fakeVolumeRoots;
    }

    @Override
    public TreePathFactory getTreePathFactory() {
        return treePathFactory;
    }

    @Override
    public NetworkVolume addNetworkVolume(String name) {
        NetworkPath path = NetworkPath.toNetworkSharePath(treePathFactory, name);
        NetworkDevice device;
        // The device decides how network volumes are grouped: one device per share, one per
        // server, or the single shared NetworkDevice.INSTANCE when neither option is set.
        if (options.contains(Win32Option.NETWORK_SHARES_PARALLEL)) {
            device = new NetworkDevice(path.getServerName(), path.getShareName());
        }
        else if (options.contains(Win32Option.NETWORK_SERVERS_PARALLEL)) {
            device = new NetworkDevice(path.getServerName());
        }
        else {
            device = NetworkDevice.INSTANCE;
        }

        // Repeated calls with the same name and grouping return the existing volume. For example,
        // with NETWORK_SERVERS_PARALLEL, \\srv\a and \\srv\b get separate volumes because their
        // paths differ.
        return networkVolumes.computeIfAbsent(new NetworkVolumeKey(path, device),
                key -> new NetworkVolume(mountInputService, mountOutputFactory, device, path, false));
    }

    private BackupOperatorParserFactory createParserFactory(Volume volume) {
        // Each parser factory takes its security, offline-skip and traversal flags from the given
        // volume, so entry systems of different volumes can parse differently.
        return new BackupOperatorParserFactory(diskApi, strRes, volume.isSecurityInfoAccessible(),
                volume.isFilesMarkedOfflineSkipped(), stubSupport.createControl(diskApi),
                backupReparseDataSupport, volume.isUseLegacyTraversal());
    }

    @Override
    public List<Volume> listVolumes() {
        // Only the first call decides between real and placeholder volumes; the result is cached
        // for all later calls.
        if (volumes == null) {
            if (null == fakeVolumeRoots) {
                volumes = createVolumes();
            }
            else {
                volumes = createFakeVolumes();
            }
        }
        return volumes;
    }

    private List<Volume> createFakeVolumes() {
        ImmutableList.Builder<Volume> volumes = ImmutableList.builder();
        UnknownDrive drive = new UnknownDrive("IMPORT");
        int serialNumber = 0;
        // Serial numbers start at 0 and count up in iteration order. Every placeholder shares the
        // one "IMPORT" drive, has its root as its only mount point and reports no file system
        // type.
        for(TreePath root: fakeVolumeRoots) {
            volumes.add(new Win32Volume(mountInputService, mountOutputFactory, serialNumber++,
                    "importing_"+root, Optional::empty, root, Collections.singletonList(drive),
                    Collections.singletonList(new Volume.MountPoint(root)),
                    Collections.emptySet()));
        }
        return volumes.build();
    }

    private List<Volume> createVolumes() {
        try {
            ImmutableList.Builder<Volume> volumes = ImmutableList.builder();
            for (String volumeName : volumeApi.getVolumeNames()) {
                try {
                    VolumeInformation information = volumeApi.getVolumeInformation(volumeName);

                    // A true result from the filter means the volume is excluded.
                    if (volumeFilterService.filter(information)) {
                        continue;
                    }

                    String fileSystemType = information.getFileSystemType();

                    List<Volume.MountPoint> mountPoints = new ArrayList<>();
                    for (String mount : volumeApi.getVolumePathNames(volumeName)) {
                        mountPoints.add(new Volume.MountPoint(treePathFactory.parse(mount)));
                    }
                    // The volume's own name is added as a mount point beside its drive-letter and
                    // folder paths, so a volume with no letter still has one.
                    mountPoints.add(new Volume.MountPoint(treePathFactory.parse(volumeName)));
                    Collections.sort(mountPoints);
                    // Sorting comes first because the pruning below compares each entry only with
                    // the last one it kept.
                    removeDescendantMountPoints(mountPoints);

                    List<Device> drives = new ArrayList<>();
                    // Only fixed drives are mapped to physical drive numbers. Other drive types,
                    // and fixed drives whose lookup is denied, get an UnknownDrive named after the
                    // volume.
                    if (information.getDriveType() == DriveType.Fixed) {
                        try {
                            for (int id : volumeApi.getPhysicalDrives(volumeName)) {
                                drives.add(new PhysicalDrive(id));
                            }
                        }
                        catch (AccessDeniedException ex) {
                            LOGGER.warn(strRes.getString(
                                    "could.not.find.physical.drives.associated.with.volume"),
                                    volumeName, ex);
                            drives.add(new UnknownDrive(volumeName));
                        }
                    }
                    else {
                        drives.add(new UnknownDrive(volumeName));
                    }

                    Set<TreePath> mountNodes = Sets.newHashSet();
                    if (NTFS.equalsIgnoreCase(fileSystemType)) {
                        for (String path : volumeApi.getVolumeMountPoints(volumeName)) {
                            mountNodes.addAll(mountPoints.stream()
                                    .map(mountPoint -> mountPoint.getTreePath().append(treePathFactory.parse(path)))
                                    .toList());
                        }
                    }

                    volumes.add(new Win32Volume(mountInputService, mountOutputFactory,
                            information.getVolumeSerialNumber(), volumeName,
                            () -> Optional.of(fileSystemType),
                            treePathFactory.create(volumeName),
                            drives, mountPoints, mountNodes));
                }
                catch (UnknownFileSystemException ex) {
                    LOGGER.warn(strRes.format(
                            "skipping.volume.because.it.does.not.contain.a.recognized.file.system",
                            volumeName), ex);
                }
                catch (VolumeNotReadyException ex) {
                    LOGGER.warn(strRes.format(
                            "skipping.volume.because.it.is.not.ready", volumeName), ex);
                }
                catch (UnhandledVolumeApiException ex) {
                    LOGGER.error(strRes.format(
                                    "skipping.volume.an.unknown.error.occurred", volumeName),
                            ex);
                }
            }

            // Network volumes are added after the local ones, followed by the global root volumes.
            volumes.addAll(networkVolumes.values());
            volumes.addAll(createGlobalRootVolumes());

            return volumes.build();
        }
        catch (UnhandledVolumeApiException ex) {
            LOGGER.error(strRes.getString("failed.to.list.volumes"), ex);
            // If the volume names themselves cannot be listed, only the registered network volumes
            // are returned.
            return ImmutableList.copyOf(networkVolumes.values());
        }
    }

    private List<GlobalRootVolume> createGlobalRootVolumes() {
        try {
            // The stream is consumed inside the try, so a failure in the device listing or in any
            // single device query is caught here and yields an empty list.
            return Stream.of(volumeApi.getDosDevices())
                    .filter(device -> device.startsWith("HarddiskVolume"))
                    .filter(device -> !device.startsWith("HarddiskVolumeShadowCopy"))
                    .map(hardDiskVolume -> new GlobalRootVolume(mountInputService, mountOutputFactory,
                            treePathFactory, hardDiskVolume, true))
                    .filter(v -> {
                        VolumeInformation information = volumeApi.getVolumeInformation(v.getName());
                        return information.isFileSystemRecognized();
                    })
                    .toList();
        }
        catch (UnhandledVolumeApiException e) {
            LOGGER.error(strRes.getString("failed.to.list.dos.devices"), e);
            return Collections.emptyList();
        }
    }

    /**
     * Drops each mount point that lies under the last mount point kept, so only the topmost paths
     * remain. For example, [C:\, C:\mnt, E:\] becomes [C:\, E:\]. Because only the last kept entry
     * is compared, the list must be ordered so that descendants directly follow their ancestor.
     */
    void removeDescendantMountPoints(List<Volume.MountPoint> mountPoints) {
        TreePath previousMountPoint = null;

        Iterator<Volume.MountPoint> iterator = mountPoints.iterator();
        while (iterator.hasNext()) {
            TreePath mountPoint = iterator.next().getTreePath();
            if (previousMountPoint == null) {
                previousMountPoint = mountPoint;
            }
            else if (previousMountPoint.isAncestorOf(mountPoint)) {
                iterator.remove();
            }
            else {
                previousMountPoint = mountPoint;
            }
        }
    }

    @Override
    public TreeEntrySystem getVolumeEntrySystem(Volume volume, TreePath mountPoint) {
        // Without redirection, paths are passed through unchanged.
        return getVolumeEntrySystem(volume, mountPoint, Function.identity());
    }

    @Override
    public TreeEntrySystem getVolumeEntrySystem(Volume volume, TreePath mountPoint, Function<TreePath, TreePath> redirectionFunction) {
        return new Win32TreeEntrySystem(strRes, createParserFactory(volume), volume.isFilesMarkedOfflineSkipped(),
                redirectionFunction);
    }

    @Override
    public Optional<DecomposedTreePath> decomposePath(TreePath path,
            Iterable<Volume> volumes) {
        // A new decomposer is built on each call from the given volumes, not from the cached list.
        TreePathDecomposer decomposer = new TreePathDecomposer(treePathFactory, volumes);
        return decomposer.find(path);
    }

    @Override
    public MountOutput createMountOutput(TreePath path) {
        return mountOutputFactory.createMountOutput(path);
    }

    @Override
    public DriveType getDriveType(TreePath path) {
        String fullPath = path.getFullPath("\\");
        return volumeApi.getDriveType(fullPath);
    }

    @Override
    public void flushVolume(Path path) throws IOException {
        // The root is used to match a volume, so a path without a root is rejected before any
        // lookup.
        String root = Preconditions.checkNotNull(path.getRoot(),
                "Path should not have a null root").toString();

        // NOTE: This method should handle root = "C:" or "C:\".
        if (NetworkPath.isNetworkPath(root)) {
            // Network paths are not flushed.
            return;
        }

        // Look for a matching volume so that we know which volume to flush.
        List<Volume> volumes = listVolumes();
        // Finds the volume holding the root, and fails with an IOException when no listed volume
        // matches.
        Volume volume = VolumeFunctions.findVolume(volumes, treePathFactory.parse(root))
                .orElseThrow(() -> new IOException(strRes.format(
                        "could.not.determine.volume.name.for.path.0", path.toString())));

        // We open the volume with read and write rights (GENERIC_READ | GENERIC_WRITE, share read/write).
        try (SafeFileHandle safeFileHandle = diskApi.createFile(
                trimTrailingSlash(volume.getName()),
                Win32Constants.GENERIC_READ | Win32Constants.GENERIC_WRITE, Win32Constants.OPEN_EXISTING, 0);) {

            // A nonzero result is reported as a disconnected disk for the path and its root.
            if (diskApi.flushFileBuffers(safeFileHandle.getHandle()) != 0) {
                throw new IOException(strRes.format("disk.disconnected.0.1", path, root));
            }
        }
    }

    /**
     * Strips every trailing backslash, not just one; for example "X:\\" becomes "X:", and a string
     * of only backslashes becomes empty.
     */
    private String trimTrailingSlash(String volume) {
        String ret = volume;
        while (ret.endsWith("\\")) {
            ret = ret.substring(0, ret.length() - 1);
        }
        return ret;
    }

    @Override
    public boolean isOpenFileHandleSearchSupported() {
        return true;
    }

    @Override
    public OpenFileHandles getOpenFileHandles(GrantedAccess access, IssueHandler issueHandler) {
        try {
            // A driver is obtained from the supplier on each call.
            AgentDriver driver = agentDriverFactory.get();
            Map<Integer, Set<FileId>> files = Maps.newHashMap();
            for (OpenFile file : driver.getOpenFiles()) {
                // For WRITE, only files opened with write access are kept; any other access value
                // keeps every open file.
                if (access == GrantedAccess.WRITE && !file.isWriteAccess()) {
                    continue;
                }

                // File ids are grouped per volume serial number, which is cast to int to serve as
                // the map key.
                Set<FileId> volumeIds = files.computeIfAbsent(
                        (int) file.getVolumeSerialNumber(), sn -> Sets.newHashSet());
                volumeIds.add(new Win32FileId(file.getFileId()));
            }
            return new Win32OpenFileHandles(files);
        }
        catch (AgentDriverException ex) {
            Issue issue = Issue.warning("locating.open.files.failed", ex.getMessage());
            issueHandler.handle(issue);
            LOGGER.warn(issue.format(strRes), ex);
            return OpenFileHandles.EMPTY;
        }
    }

    @Override
    public ExclusiveWriteAccessCheck getExclusiveWriteAccessCheck() {
        return new Win32ExclusiveWriteAccessCheck(diskApi);
    }
}
