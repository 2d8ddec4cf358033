package com.jalvelio.vss.win32;

import com.jalvelio.common.CalculationExecutionException;
import com.jalvelio.common.CancellationSource;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.FileRedirectTracker;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.treepath.NetworkPath;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.scan.Volume;
import com.jalvelio.vss.VssBackupSet;
import com.jalvelio.vss.VssProvider;
import com.jalvelio.vss.VssVolumeProvider;
import com.jalvelio.vss.VssWriterComponentId;
import com.jalvelio.vss.snapshot.VssSnapshot;
import com.jalvelio.vss.snapshot.VssSnapshotRegistry;
import com.jalvelio.vsstypes.VssException;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.sun.jna.platform.win32.Kernel32Util;
import com.sun.jna.platform.win32.W32Errors;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A VSS snapshot set of one backup run on an initialized backup components object: the volume of
 * each mount that the run reads is added as its redirection is made, start() prepares the writers
 * and creates the shadow copies, done() reports completion to the writers. Shadow copies of a set
 * that is not persistent are deleted on close(); a persistent one is registered under its name.
 */
class Win32VssBackupSet implements VssBackupSet {

    private static final Logger LOGGER = LoggerFactory.getLogger(Win32VssBackupSet.class);

    /**
     * Longest volume path or volume GUID path the volume name calls return.
     */
    private static final int MAX_VOLUME_PATH = 1024;

    private final StringResource strRes;
    private final VssBackupComponents components;
    private final VssSnapshotRegistry snapshotRegistry;
    private final UUID snapshotSetId;
    private final Optional<String> persistentName;
    private final ImmutableList<VssWriterComponentId> includedComponents;
    private final VssVolumeProvider volumeProvider;
    private final IssueHandler issueHandler;
    /**
     * Keyed by volume name. The linked map keeps insertion order, so shadow copies are read,
     * registered and deleted in the order volumes were added.
     */
    private final Map<String, Win32VssSnapshot> snapshots = Maps.newLinkedHashMap();
    /**
     * Set once DoSnapshotSet has succeeded. After that, volumes can no longer be added and close()
     * deletes the copies.
     */
    private boolean created;

    Win32VssBackupSet(StringResource strRes, VssBackupComponents components, VssSnapshotRegistry snapshotRegistry,
            UUID snapshotSetId, Optional<String> persistentName, ImmutableList<VssWriterComponentId> includedComponents,
            VssVolumeProvider volumeProvider, IssueHandler issueHandler) {
        this.strRes = strRes;
        this.components = components;
        this.snapshotRegistry = snapshotRegistry;
        this.snapshotSetId = snapshotSetId;
        this.persistentName = persistentName;
        this.includedComponents = includedComponents;
        this.volumeProvider = volumeProvider;
        this.issueHandler = issueHandler;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isPersistent() {
        return persistentName.isPresent();
    }

    @Override
    public UUID getId() {
        return snapshotSetId;
    }

    @Override
    public Iterable<VssWriterComponentId> getExplicitlyIncludedComponents() {
        return includedComponents;
    }

    /**
     * The volume GUID path ({@code \\?\Volume{...}\}) of the volume that holds the path.
     */
    @Override
    public String getVolumeNameForPath(String path) throws IOException {
        Win32Services win32 = Win32Services.INSTANCE;
        char[] mountPoint = new char[MAX_VOLUME_PATH];
        if (!win32.GetVolumePathName(path, mountPoint, mountPoint.length)) {
            // GetLastError is read right after the failure, before any other call can overwrite
            // it.
            throw volumeNameFailure("GetVolumePathName", path, win32.GetLastError());
        }
        char[] volumeName = new char[MAX_VOLUME_PATH];
        // The mount point ends with a backslash, for example "C:\", which
        // GetVolumeNameForVolumeMountPoint requires.
        String mountPath = toString(mountPoint);
        if (!win32.GetVolumeNameForVolumeMountPoint(mountPath, volumeName, volumeName.length)) {
            throw volumeNameFailure("GetVolumeNameForVolumeMountPoint", mountPath, win32.GetLastError());
        }
        return toString(volumeName);
    }

    @Override
    public boolean isVolumeSupported(String volumeName) {
        AtomicBoolean supported = new AtomicBoolean();
        check("IVssBackupComponents::IsVolumeSupported", components.isVolumeSupported(volumeName, supported));
        return supported.get();
    }

    @Override
    public VssSnapshot addVolume(String volumeName, VssProvider provider) {
        Preconditions.checkState(!created, "snapshot set already created");
        // A volume joins the set only once; a second add is a caller error.
        Preconditions.checkState(!snapshots.containsKey(volumeName), "volume %s already added", volumeName);
        AtomicReference<UUID> snapshotId = new AtomicReference<>();
        check("IVssBackupComponents::AddToSnapshotSet",
                components.addToSnapshotSet(volumeName, provider.getId(), snapshotId));
        UUID id = snapshotId.get();
        // Closing the snapshot deletes it through deleteSnapshot, which does nothing for a
        // persistent set.
        Win32VssSnapshot snapshot = new Win32VssSnapshot(id, volumeName, () -> deleteSnapshot(id));
        snapshots.put(volumeName, snapshot);
        LOGGER.info("Added volume {} to snapshot set {} with provider {} ({})", volumeName, snapshotSetId,
                provider.getName(), id);
        return snapshot;
    }

    @Override
    public Optional<VssSnapshot> getForVolume(String volumeName) {
        return Optional.ofNullable(snapshots.get(volumeName));
    }

    /**
     * Prepares the writers and creates the shadow copies of all added volumes; a persistent set is
     * then recorded in the snapshot registry.
     */
    @Override
    public void start(CancellationToken cancellationToken) throws CalculationExecutionException {
        try {
            runAsync("IVssBackupComponents::PrepareForBackup", components::prepareForBackup);
            // Cancellation is checked only between the two calls; once DoSnapshotSet starts, it
            // runs to the end.
            cancellationToken.check();
            runAsync("IVssBackupComponents::DoSnapshotSet", components::doSnapshotSet);
            // Set before the properties are read, so close() still deletes the copies if a lookup
            // below throws.
            created = true;
            for (Win32VssSnapshot snapshot : snapshots.values()) {
                AtomicReference<VssSnapshotProperties> properties = new AtomicReference<>();
                check("IVssBackupComponents::GetSnapshotProperties",
                        components.getSnapshotProperties(snapshot.getId(), properties));
                // The properties are closed once the device object has been read.
                try (VssSnapshotProperties p = properties.get()) {
                    snapshot.setDeviceObject(p.getSnapshotDeviceObject());
                }
                LOGGER.info("Created {}", snapshot);
            }
            if (persistentName.isPresent()) {
                // A copy is passed, so the registry keeps its entries when close() clears this
                // map.
                snapshotRegistry.add(persistentName.get(), snapshotSetId, Maps.newLinkedHashMap(snapshots));
            }
        }
        catch (VssException | IOException ex) {
            throw new CalculationExecutionException(ex.getMessage(), ex);
        }
    }

    /**
     * Tells the writers the backup is complete.
     */
    @Override
    public void done(CancellationToken cancellationToken) {
        // The cancellation token is not consulted here.
        runAsync("IVssBackupComponents::BackupComplete", components::backupComplete);
    }

    @Override
    public void abort(CancellationSource abortSource) {
        LOGGER.info("Aborting snapshot set {} ({})", snapshotSetId, abortSource);
        // A failed abort is only logged, so abort() does not throw for an HRESULT.
        int hr = components.abortBackup();
        if (W32Errors.FAILED(hr)) {
            LOGGER.warn(VssErrors.format(strRes, "IVssBackupComponents::AbortBackup", VssErrors.reason(strRes, hr), hr));
        }
    }

    @Override
    public void setBackupSucceeded(VssWriterComponentId componentId, boolean succeeded) {
        check("IVssBackupComponents::SetBackupSucceeded", components.setBackupSucceeded(
                componentId.getWriterId().getClassId(), componentId.getWriterId().getInstanceId(),
                componentId.getType(), componentId.getLogicalPath().orElse(null), componentId.getName(), succeeded));
    }

    @Override
    public Optional<String> saveAsXML() {
        AtomicReference<String> xml = new AtomicReference<>();
        check("IVssBackupComponents::SaveAsXML", components.saveAsXML(xml));
        // A null document becomes Optional.empty().
        return Optional.ofNullable(xml.get());
    }

    /**
     * A VSS shadow copy does not expose the Data Deduplication store of its volume, so deduplicated
     * files are not read as such through it.
     */
    @Override
    public boolean isVolumeDeduplicationSupported(TreePath mountPoint) {
        return false;
    }

    /**
     * Before the set is created, the mount's volume joins it once, with the provider that the VSS
     * settings give the volume (else the one VSS chooses); network shares and volumes that VSS does
     * not support are read as they are.
     */
    @Override
    public Optional<Function<TreePath, TreePath>> createMountPointRedirectionFunction(Volume volume,
            TreePath mountPoint, FileRedirectTracker fileRedirectTracker) {
        String volumeName = volume.getName();
        // Only before creation, once per volume, and never for a network path.
        if (!created && !snapshots.containsKey(volumeName) && !NetworkPath.isNetworkPath(mountPoint)) {
            if (isVolumeSupported(volumeName)) {
                // The provider lookup uses the display path with the platform separator. Without a
                // configured provider, the system provider is used.
                addVolume(volumeName, volumeProvider.get(volumeName, mountPoint.getDisplayPath(File.separator))
                        .orElse(Win32VssClient.SYSTEM_PROVIDER));
            } else {
                LOGGER.info("Volume {} is not supported by VSS, it is read without a snapshot", volumeName);
            }
        }
        // Empty for network paths, unsupported volumes and volumes not added before creation;
        // those are read directly.
        return getForVolume(volumeName).map(snapshot -> snapshot.getRedirectionFunction(mountPoint));
    }

    /**
     * Deletes the shadow copies of a set that is not persistent.
     */
    @Override
    public void close() {
        // Persistent sets, and sets that were never created, keep their shadow copies.
        if (created && !isPersistent()) {
            snapshots.values().forEach(Win32VssSnapshot::close);
        }
        // The map is always cleared, so a second close() deletes nothing.
        snapshots.clear();
    }

    /**
     * A shadow copy left behind takes space on its volume: the run is told.
     */
    private void deleteSnapshot(UUID snapshotId) {
        // Checked again here, since each snapshot can be closed on its own.
        if (isPersistent()) {
            return;
        }
        AtomicInteger deleted = new AtomicInteger();
        AtomicReference<UUID> notDeleted = new AtomicReference<>();
        int hr = components.deleteSnapshots(snapshotId, VssObjectType.VSS_OBJECT_SNAPSHOT, true, deleted, notDeleted);
        // A copy that is already gone is not reported.
        if (W32Errors.FAILED(hr) && hr != VssErrors.VSS_E_OBJECT_NOT_FOUND) {
            Issue.warning("0.0x.1.2", "IVssBackupComponents::DeleteSnapshots", Integer.toHexString(hr),
                    VssErrors.reason(strRes, hr)).log(issueHandler, strRes, LOGGER);
        }
    }

    private void runAsync(String function, Win32VssClient.AsyncCall call) {
        Win32VssClient.runAsync(strRes, function, call);
    }

    private void check(String function, int hr) {
        Win32VssClient.check(strRes, function, hr);
    }

    private static IOException volumeNameFailure(String function, String path, int error) {
        // The error code is appended in decimal after its system message.
        return new IOException(function + " failed for " + path + ": "
                + Kernel32Util.formatMessageFromLastErrorCode(error) + " (" + error + ")");
    }

    private static String toString(char[] buffer) {
        int length = 0;
        // Reads up to the first NUL or the end of the buffer. For example, a buffer starting "C:\"
        // then NUL gives "C:\".
        while (length < buffer.length && buffer[length] != 0) {
            length++;
        }
        return new String(buffer, 0, length);
    }
}
