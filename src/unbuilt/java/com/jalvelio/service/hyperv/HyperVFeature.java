/*
 * Defines the Hyper-V feature contract, combining several shared feature interfaces with Hyper-V
 * methods for model building, transfer, selection forgetting and backup loading. The DISABLED
 * constant is the implementation used when Hyper-V is not available. It still reports the HYPERV
 * feature id and name. Its status queries return false, and its writer-id, metadata and backup
 * lookups return empty lists or an empty Optional. Metadata restore and report append do nothing,
 * and the model and selection methods throw UnsupportedOperationException.
 */
package com.jalvelio.service.hyperv;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StatusText;
import com.jalvelio.common.feature.FeatureType;
import com.jalvelio.common.feature.IdentifiableFeature;
import com.jalvelio.common.feature.MutableFeatureService;
import com.jalvelio.common.feature.SelectableFeatureService;
import com.jalvelio.common.meta.MetaDataItem;
import com.jalvelio.common.meta.MetaDataService;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.dto.hyperv.HyperVTransferModel;
import com.jalvelio.service.report.ReportContextService;
import com.jalvelio.service.report.selection.ReportType;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.vss.model.VssTreeModel;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.UUID;

import org.thymeleaf.context.Context;

public interface HyperVFeature
    extends IdentifiableFeature, MutableFeatureService, SelectableFeatureService, MetaDataService, ReportContextService {

    /**
     * Callers can recognise this instance because isSupported() returns false; calling a model
     * method on it without that check throws.
     */
    HyperVFeature DISABLED = new HyperVFeature() {

        // Reports the same HYPERV id and name as the enabled service, so the feature stays
        // identifiable when disabled.
        @Override
        public int getId() {
            return FeatureType.HYPERV.getId();
        }

        @Override
        public String getInternalName() {
            return FeatureType.HYPERV.getName();
        }

        @Override
        public boolean isSupported() {
            return false;
        }

        public boolean isEnabled(SettingStore settingStore) {
            return false;
        }

        @Override
        public boolean isEnabled() {
            return false;
        }

        // Returns an empty list rather than throwing, like the other lookups in this instance.
        @Override
        public List<UUID> getWriterClassIds() {
            return Collections.emptyList();
        }

        @Override
        public boolean isRunning() {
            return false;
        }

        @Override
        public HyperVTransferModel getTransferModel() {
            throw new UnsupportedOperationException();
        }

        @Override
        public HyperVModelEditor copyModelEditor() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void updateModel(VssTreeModel vssTreeModel) {
            throw new UnsupportedOperationException();
        }

        @Override
        public byte[] getBytes(HyperVModel model) {
            throw new UnsupportedOperationException();
        }

        // Exporting yields no metadata items, and restoring ignores the map it is given, so
        // metadata export and restore finish without error for a disabled feature.
        public List<MetaDataItem> metaData(CancellationToken cancellationToken) {
            return Collections.emptyList();
        }

        public void restoreMetaData(Map<TreePath, byte[]> metaData) {

        }

        public void rememberNode(TreePath treePath) {
            throw new UnsupportedOperationException();
        }

        public void rememberItem(TreePath treePath) {
            throw new UnsupportedOperationException();
        }

        public void forgetNode(TreePath treePath) {
            throw new UnsupportedOperationException();
        }

        public void forgetItem(TreePath treePath) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void forget(Set<HyperVComponentPath> components) {
            throw new UnsupportedOperationException();
        }

        public void includeNode(TreePath path, OptionalLong filterId) {
            throw new UnsupportedOperationException();
        }

        public void excludeNode(TreePath path, OptionalLong filterId) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void removeNode(TreePath path, OptionalLong filterId) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void clearNode(TreePath path) {
            throw new UnsupportedOperationException();
        }

        public void clear() {
            throw new UnsupportedOperationException();
        }

        public void includeItem(TreePath path) {
            throw new UnsupportedOperationException();
        }

        public void excludeItem(TreePath path) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void removeItem(TreePath path) {
            throw new UnsupportedOperationException();
        }

        // An empty result means no Hyper-V selection is loaded from any backup.
        @Override
        public Optional<HyperVTransferModel> loadFromBackup(BackupInfo backupInfo) {
            return Optional.empty();
        }

        @Override
        public HyperVModel getModel() {
            throw new UnsupportedOperationException();
        }

        @Override
        public HyperVTransferModel createTransferModel(HyperVModel model) {
            throw new UnsupportedOperationException();
        }

        // Adds nothing to the report context, not even a status message.
        @Override
        public void append(Context context, Path configLocation, StatusText statusText,
            boolean fsrEnabled, SettingStore settingStore, ReportType reportType) {

        }
    };

    /**
     * The service delegates to HyperVVssToolkit.isSupported(); DISABLED returns false.
     */
    @Override
    boolean isSupported();

    boolean isRunning();

    /**
     * In the service, true when the cached selection editor has any selection, so an empty
     * selection counts as not enabled.
     */
    boolean isEnabled();

    List<UUID> getWriterClassIds();

    HyperVTransferModel getTransferModel();

    HyperVModelEditor copyModelEditor();

    /**
     * Refreshes the editor's servers from the given VSS tree rather than from the toolkit's
     * current view.
     */
    void updateModel(VssTreeModel vssTreeModel);

    /**
     * The service serializes the model as a transfer model with default-include off and writes it
     * as JSON bytes; the IOException covers serialization failures.
     */
    byte[] getBytes(HyperVModel model) throws IOException;

    /**
     * The service forgets and clears each path in the set and then saves once; an empty set writes
     * nothing.
     */
    void forget(Set<HyperVComponentPath> components) throws IOException;

    /**
     * Empty when the backup holds no Hyper-V model, or when no virtual machine is still included
     * after error states are applied.
     */
    Optional<HyperVTransferModel> loadFromBackup(BackupInfo backupInfo) throws IOException;

    HyperVModel getModel();

    /**
     * Builds a transfer model with default-include off, without touching the stored editor.
     */
    HyperVTransferModel createTransferModel(HyperVModel model);
}
