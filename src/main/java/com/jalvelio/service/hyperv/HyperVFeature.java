/*
 * Declares the Hyper-V backup feature as one type that is at once an identifiable feature, an
 * editable selection service, a metadata source, a report contributor and an insight provider, and
 * adds the Hyper-V model operations on top. The DISABLED constant is a null object for when
 * Hyper-V cannot be used. Its identity methods still report the HYPERV feature type, its status
 * and selection queries answer false or empty, loading from a backup yields nothing and report
 * appending does nothing. Every method that reads or edits the selection model throws
 * UnsupportedOperationException. Callers holding DISABLED therefore have to gate edits on
 * isSupported or isEnabled first.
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
import com.jalvelio.service.insight.calculations.calculator.InsightFeatureCounts;
import com.jalvelio.service.insight.index.models.DataStoreFeatureRecord;
import com.jalvelio.service.insight.services.InsightFeatureService;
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

public interface HyperVFeature extends IdentifiableFeature, MutableFeatureService, SelectableFeatureService,
        MetaDataService, ReportContextService, InsightFeatureService {

    /**
     * Returns the same id and name as the live service, so lookups by feature type still resolve
     * when Hyper-V is off.
     */
    static HyperVFeature DISABLED = new HyperVFeature() {
        @Override
        public int getId() {
            return FeatureType.HYPERV.getId();
        }

        @Override
        public String getInternalName() {
            return FeatureType.HYPERV.getName();
        }

        @SuppressWarnings("BooleanMethodIsAlwaysInverted")
        @Override
        public boolean isEnabled(SettingStore settingStore) {
            return false;
        }

        @Override
        public List<MetaDataItem> metaData(CancellationToken cancellationToken) {
            return Collections.emptyList();
        }

        // Restoring metadata is silently ignored, unlike the editing calls below, so a restore
        // that carries a Hyper-V file does not throw here.
        @Override
        public void restoreMetaData(Map<TreePath, byte[]> metaInput) {
        }

        @Override
        public boolean isSupported() {
            return false;
        }

        @Override
        public boolean isRunning() {
            return false;
        }

        @Override
        public boolean isEnabled() {
            return false;
        }

        @Override
        public List<UUID> getWriterClassIds() {
            return Collections.emptyList();
        }

        // Model access throws instead of returning null, so callers get an exception rather than a
        // null model.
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

        @Override
        public void rememberNode(TreePath path) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void rememberItem(TreePath path) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void forgetNode(TreePath path) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void forgetItem(TreePath path) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void forget(Set<HyperVComponentPath> components) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void includeNode(TreePath path, OptionalLong filterId) {
            throw new UnsupportedOperationException();
        }

        @Override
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

        @Override
        public void clear() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void includeItem(TreePath path) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void excludeItem(TreePath path) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void removeItem(TreePath path) {
            throw new UnsupportedOperationException();
        }

        // Returns empty rather than throwing, so restore code can treat a disabled feature the
        // same as a backup that holds no Hyper-V model.
        @Override
        public Optional<HyperVTransferModel> loadFromBackup(BackupInfo input) {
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

        @Override
        public void append(Context context, Path modelPath, StatusText statusText, boolean showText, SettingStore settingStore, ReportType reportType) {
            // NO-OP
        }

        // An empty list means no Hyper-V records reach the insight data.
        @Override
        public List<DataStoreFeatureRecord> getInsightFeatureInfo(InsightFeatureCounts insightFeatureCounts, VssTreeModel vssTreeModel) {
            return Collections.emptyList();
        }
    };

    /**
     * In the service this delegates to the VSS toolkit; it is separate from isEnabled, which
     * reports whether anything is selected.
     */
    boolean isSupported();

    boolean isRunning();

    /**
     * The service answers true only when the cached editor holds a selection.
     */
    boolean isEnabled();

    List<UUID> getWriterClassIds();

    /**
     * The service refreshes the server list from VSS before converting, so each call reflects the
     * machines present at that moment.
     */
    HyperVTransferModel getTransferModel();

    HyperVModelEditor copyModelEditor();

    void updateModel(VssTreeModel vssTreeModel);

    /**
     * Serializes the given model as JSON of its transfer form, with the default-include flag
     * false.
     */
    byte[] getBytes(HyperVModel model) throws IOException;

    /**
     * Drops the given components from the selection and persists once; an empty set writes
     * nothing.
     */
    void forget(Set<HyperVComponentPath> components) throws IOException;

    /**
     * Empty when the backup holds no Hyper-V model, or when none of its virtual machines is still
     * included after error states are applied.
     */
    Optional<HyperVTransferModel> loadFromBackup(BackupInfo input) throws IOException;

    HyperVModel getModel();

    /**
     * Converts a model to its transfer form with the default-include flag cleared.
     */
    HyperVTransferModel createTransferModel(HyperVModel model);
}
