/*
 * Holds everything known about one loaded backup: its key, layout, mount list, descriptor and
 * payload sources, plus state filled in after construction. BackupInfoFactory builds it, then sets
 * the meta input, the optional metadata and the optional base backup through the package-private
 * setters, so those values are only present once the factory has run. Mount lookups go to a
 * MountInfo built from the mount list, and payload paths come from Payloads. The VSS documents and
 * tree model are loaded through the storage service from the meta input.
 */
package com.jalvelio.backup;

import com.jalvelio.backup.layout.LayoutInfo;
import com.jalvelio.backup.layout.MountInfo;
import com.jalvelio.backup.meta.VssMetaInputAdapter;
import com.jalvelio.backup.payload.Payloads;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.meta.MetaInput;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.layout.Layout;
import com.jalvelio.layout.MountEntry;
import com.jalvelio.security.SecureKey;
import com.jalvelio.vss.VssMetaInput;
import com.jalvelio.vss.VssMetaInputStorageService;
import com.jalvelio.vss.model.VssTreeModel;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import static com.google.common.base.Preconditions.checkNotNull;

public class BackupInfo {

    private final StringResource strRes;
    private final SecureKey backupKey;
    private final LayoutInfo layoutInfo;
    private final MountInfo mountInfo;
    private final BackupDescriptor descriptor;
    private final Payloads payloads;
    private final VssMetaInputStorageService vssMetaInputStorageService;
    private final TreePathFactory treePathFactory;
    /**
     * Filled on the first successful getVssTreeModel call and reused afterwards.
     */
    private VssTreeModel vssTreeModel;
    /**
     * Set by the factory and null until then, which getMetaInput hides behind MetaInput.EMPTY.
     */
    private MetaInput metaInput;
    private BackupMetadata metadata;
    /**
     * The backup this one builds on, set only when the metadata names a base backup date and the
     * finder finds that backup.
     */
    private BackupInfo baseBackup;

    public BackupInfo(
            StringResource strRes,
            TreePathFactory treePathFactory,
            SecureKey backupKey,
            LayoutInfo layoutInfo,
            ImmutableList<MountEntry> mounts,
            BackupDescriptor descriptor,
            Payloads payloads,
            VssMetaInputStorageService vssMetaInputStorageService) {

        this.treePathFactory = checkNotNull(treePathFactory, "treePathFactory");
        this.backupKey = checkNotNull(backupKey, "backupKey");
        this.layoutInfo = checkNotNull(layoutInfo, "layoutInfo");
        // Mounts are wrapped once in a MountInfo, which answers the closest-mount and mount-id
        // lookups below; each checkNotNull throws NullPointerException naming the argument.
        this.mountInfo = new MountInfo(checkNotNull(mounts, "mounts"));
        this.descriptor = checkNotNull(descriptor, "descriptor");
        this.strRes = checkNotNull(strRes, "strRes");
        this.payloads = checkNotNull(payloads, "payloads");
        this.vssMetaInputStorageService = checkNotNull(vssMetaInputStorageService, "vssMetaInputStorageService");
    }

    public BackupDate getBackupDate() {
        // Converts the descriptor's instant into a BackupDate on each call.
        return BackupDate.fromInstant(descriptor.getDate());
    }

    public SecureKey getBackupKey() {
        return backupKey;
    }

    public LayoutInfo getLayoutInfo() {
        return layoutInfo;
    }

    public Layout getLayout() {
        return layoutInfo.getLayout();
    }

    public BackupDescriptor getDescriptor() {
        return descriptor;
    }

    public ImmutableList<MountEntry> getMounts() {
        return mountInfo.getMounts();
    }

    public MountInfo getMountInfo() {
        return mountInfo;
    }

    public Optional<MountEntry> getClosestMountForPath(TreePath path) {
        return mountInfo.getClosestMountForPath(path);
    }

    public LocalBackupMountInput getMountInput(UUID mountId) {
        final Path backupPath = layoutInfo.getBackupPath();
        // A new input is built on each call, rooted at the layout's backup path and tied to the
        // given mount id.
        return new LocalBackupMountInput(backupPath, mountId, FileService.INSTANCE);
    }

    public ImmutableList<Path> getPayloadContainerPaths() {
        // Paths are resolved from the layout, with the string resource passed along to Payloads.
        return payloads.getPayloadPaths(layoutInfo, strRes);
    }

    public Optional<UUID> getMountIdForPath(TreePath path) {
        return mountInfo.getMountIdForPath(path);
    }

    private VssMetaInput getVssMetaInput() {
        // Builds a new adapter on each call under the tree path "vss", wrapping the metaInput
        // field as stored rather than the EMPTY fallback that getMetaInput returns.
        return new VssMetaInputAdapter(treePathFactory.create("vss"), metaInput);
    }

    public List<String> getWriterMetadataDocuments() throws IOException {
        return vssMetaInputStorageService.loadWriterMetadataDocuments(getVssMetaInput());
    }

    public Optional<String> getBackupComponentsDocument() throws IOException {
        return vssMetaInputStorageService.loadBackupComponentsDocument(getVssMetaInput());
    }

    /**
     * Loads the VSS tree model on first use and keeps it in memory.
     */
    public VssTreeModel getVssTreeModel() throws IOException {
        // If loading throws, the field stays null, so the next call tries again.
        if (vssTreeModel == null) {
            vssTreeModel = vssMetaInputStorageService.getVssTreeModel(getVssMetaInput());
        }

        return vssTreeModel;
    }


    public MetaInput getMetaInput() {
        // Returns MetaInput.EMPTY while the factory has not yet set a meta input.
        return Optional.ofNullable(metaInput).orElse(MetaInput.EMPTY);
    }



    /**
     * Package-private so that code in this package, such as BackupInfoFactory, fills it in; null
     * is rejected.
     */
    void setMetaInput(MetaInput metaInput) {
        this.metaInput = checkNotNull(metaInput, "metaInput");
    }

    public Optional<BackupMetadata> getMetadata() {
        // In BackupInfoFactory this is set only for SNAPSHOT or LOCAL backups that have a meta
        // mount and a metadata.json file.
        return Optional.ofNullable(metadata);
    }

    void setMetadata(BackupMetadata metadata) {
        this.metadata = checkNotNull(metadata, "metadata");
    }

    public Optional<BackupInfo> getBaseBackup() {
        // Empty for a backup with no base, or when the base could not be found; see
        // BackupInfoFactory.loadBaseBackupInfo.
        return Optional.ofNullable(baseBackup);
    }

    void setBaseBackup(BackupInfo baseBackup) {
        this.baseBackup = checkNotNull(baseBackup, "baseBackup");
    }

    /**
     * Compares every field except metadata and baseBackup, including metaInput and the lazily
     * loaded vssTreeModel.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final BackupInfo that = (BackupInfo) o;

        if (strRes != null ? !strRes.equals(that.strRes) : that.strRes != null) {
            return false;
        }
        if (backupKey != null ? !backupKey.equals(that.backupKey) : that.backupKey != null) {
            return false;
        }
        if (layoutInfo != null ? !layoutInfo.equals(that.layoutInfo) : that.layoutInfo != null) {
            return false;
        }
        if (mountInfo != null ? !mountInfo.equals(that.mountInfo) : that.mountInfo != null) {
            return false;
        }
        if (descriptor != null ? !descriptor.equals(that.descriptor) : that.descriptor != null) {
            return false;
        }
        if (payloads != null ? !payloads.equals(that.payloads) : that.payloads != null) {
            return false;
        }
        if (vssMetaInputStorageService != null ? !vssMetaInputStorageService.equals(that.vssMetaInputStorageService) : that.vssMetaInputStorageService != null) {
            return false;
        }
        if (metaInput != null ? !metaInput.equals(that.metaInput) : that.metaInput != null) {
            return false;
        }
        if (treePathFactory != null ? !treePathFactory.equals(that.treePathFactory) : that.treePathFactory != null) {
            return false;
        }
        return vssTreeModel != null ? vssTreeModel.equals(that.vssTreeModel) : that.vssTreeModel == null;
    }

    @Override
    public int hashCode() {
        // Combines the same ten fields as equals, in the same order, with the usual multiply-by-31
        // scheme, so equal instances hash alike.
        int result = strRes != null ? strRes.hashCode() : 0;
        result = 31 * result + (backupKey != null ? backupKey.hashCode() : 0);
        result = 31 * result + (layoutInfo != null ? layoutInfo.hashCode() : 0);
        result = 31 * result + (mountInfo != null ? mountInfo.hashCode() : 0);
        result = 31 * result + (descriptor != null ? descriptor.hashCode() : 0);
        result = 31 * result + (payloads != null ? payloads.hashCode() : 0);
        result = 31 * result + (vssMetaInputStorageService != null ? vssMetaInputStorageService.hashCode() : 0);
        result = 31 * result + (metaInput != null ? metaInput.hashCode() : 0);
        result = 31 * result + (treePathFactory != null ? treePathFactory.hashCode() : 0);
        result = 31 * result + (vssTreeModel != null ? vssTreeModel.hashCode() : 0);
        return result;
    }
}
