/*
 * Declares the contract for the Exchange backup feature. It merges the identity,
 * selection-editing, metadata, report and insight contracts with Exchange-specific model access.
 * DISABLED is a do-nothing implementation of the whole contract. It reports itself as unsupported,
 * not running and not enabled, and gives empty metadata and insight results. Its model and
 * selection calls throw UnsupportedOperationException, so callers must check isSupported or
 * isEnabled before touching the model.
 */
package com.jalvelio.service.exchange;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StatusText;
import com.jalvelio.common.feature.FeatureType;
import com.jalvelio.common.feature.IdentifiableFeature;
import com.jalvelio.common.feature.MutableFeatureService;
import com.jalvelio.common.feature.SelectableFeatureService;
import com.jalvelio.common.meta.MetaDataItem;
import com.jalvelio.common.meta.MetaDataService;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.dto.exchange.ExchangeTransferModel;
import com.jalvelio.exchange.model.ExchangeMailboxDatabasePath;
import com.jalvelio.exchange.model.ExchangeModel;
import com.jalvelio.exchange.model.ExchangeModelEditor;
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
import java.util.OptionalLong;
import java.util.Set;

import org.thymeleaf.context.Context;

/**
 * Any one implementation serves all the inherited roles, so the same object is used for selection
 * edits, backup metadata, reports and insight records.
 */
public interface ExchangeFeature extends IdentifiableFeature, MutableFeatureService, SelectableFeatureService, MetaDataService, ReportContextService, InsightFeatureService {
    /**
     * Declared again from an inherited contract. The service answers it from the VSS toolkit,
     * while DISABLED always answers false.
     */
    @Override
    boolean isSupported();

    boolean isRunning();

    boolean isEnabled();

    /**
     * In the service this first refreshes the editor from the live server list, then converts the
     * built model with the default-include flag set to false.
     */
    ExchangeTransferModel getTransferModel();

    ExchangeModelEditor copyModelEditor();

    /**
     * Unlike the no-argument refresh in the service, the server list here comes from the given VSS
     * tree model, not from a live query.
     */
    void updateModel(VssTreeModel vssTreeModel);

    /**
     * Produces the JSON form of the transfer model built from the given model, with default
     * include false. These are the same bytes the service writes to ExchangeModel.json.
     */
    byte[] getBytes(ExchangeModel model) throws IOException;

    /**
     * Forgets and clears every listed database, then saves once. An empty set returns at once,
     * without a save.
     */
    void forget(Set<ExchangeMailboxDatabasePath> databases) throws IOException;

    /**
     * Null-object implementation for when the feature is unavailable. It reuses the real feature
     * id and name, so it is identified the same way as the live service.
     */
    ExchangeFeature DISABLED = new ExchangeFeature() {

        @Override
        public int getId() {
            return FeatureType.EXCHANGE.getId();
        }

        @Override
        public String getInternalName() {
            return FeatureType.EXCHANGE.getName();
        }

        // Declared without @Override. It returns false whatever store is given.
        public boolean isEnabled(SettingStore store) {
            return false;
        }

        // An empty list means no ExchangeModel.json entry is added to backup metadata.
        @Override
        public List<MetaDataItem> metaData(CancellationToken cancellationToken) {
            return Collections.emptyList();
        }

        // Ignores the given entries, so restoring metadata leaves nothing to reset.
        @Override
        public void restoreMetaData(Map<TreePath, byte[]> metaData) {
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

        // Every model accessor and selection edit below throws, so a caller reaching these methods
        // without first checking isEnabled or isSupported gets an unchecked exception.
        @Override
        public ExchangeTransferModel getTransferModel() {
            throw new UnsupportedOperationException();
        }

        @Override
        public ExchangeModelEditor copyModelEditor() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void updateModel(VssTreeModel vssTreeModel) {
            throw new UnsupportedOperationException();
        }

        @Override
        public byte[] getBytes(ExchangeModel model) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void rememberNode(TreePath treePath) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void rememberItem(TreePath treePath) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void forgetNode(TreePath treePath) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void forgetItem(TreePath treePath) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void forget(Set<ExchangeMailboxDatabasePath> databases) {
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

        // Leaves the template context untouched, so no exchangeSelections variable is set for the
        // report.
        @Override
        public void append(Context context, Path configLocation, StatusText statusText, boolean fsrEnabled, SettingStore settingStore, ReportType reportType) {
        }

        // Returns no records whatever writer model is passed.
        @Override
        public List<DataStoreFeatureRecord> getInsightFeatureInfo(InsightFeatureCounts insightFeatureCounts, VssTreeModel writerModel) {
            return Collections.emptyList();
        }
    };
}
