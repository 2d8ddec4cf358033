/*
 * Declares the Exchange feature contract on top of the inherited feature, selection, metadata and
 * report interfaces. It covers support and enablement checks, the selection model as a transfer
 * model, an editor copy or serialized bytes, and forgetting mailbox databases. DISABLED answers
 * for hosts where the feature cannot run: it keeps the EXCHANGE identity and reports not
 * supported, not running and not enabled. It also returns no metadata and ignores restores and
 * report appends. Every model access and selection edit on it throws
 * UnsupportedOperationException.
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

public interface ExchangeFeature extends IdentifiableFeature,
        MutableFeatureService, SelectableFeatureService, MetaDataService,
        ReportContextService {

    /**
     * Carries the same id and internal name as ExchangeFeatureService, both taken from
     * FeatureType.EXCHANGE, so lookups by id or name find it in place of the real service.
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

        @Override
        public boolean isSupported() {
            return false;
        }


        // Ignores the settings and reports disabled, the same as isEnabled().
        public boolean isEnabled(SettingStore settingStore) {
            return false;
        }

        // An empty list, so nothing is contributed to metadata export.
        public List<MetaDataItem> metaData(CancellationToken token) {
            return Collections.emptyList();
        }

        // Accepts restored metadata and discards it rather than throwing, so a metadata restore
        // does not fail while the feature is off.
        public void restoreMetaData(Map<TreePath, byte[]> bytes) {

        }

        @Override
        public boolean isRunning() {
            return false;
        }

        @Override
        public boolean isEnabled() {
            return false;
        }

        // Model access throws from here on. isSupported() and isEnabled() both return false, so
        // they can be checked before calling.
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
        public byte[] getBytes(ExchangeModel exchangeModel) {
            throw new UnsupportedOperationException();
        }

        public void rememberNode(TreePath path) {
            throw new UnsupportedOperationException();
        }

        public void rememberItem(TreePath path) {
            throw new UnsupportedOperationException();
        }

        public void forgetNode(TreePath path) {
            throw new UnsupportedOperationException();
        }

        public void forgetItem(TreePath path) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void forget(Set<ExchangeMailboxDatabasePath> set) {
            throw new UnsupportedOperationException();
        }

        public void includeNode(TreePath path, OptionalLong optionalLong) {
            throw new UnsupportedOperationException();
        }

        public void excludeNode(TreePath path, OptionalLong optionalLong) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void removeNode(TreePath path, OptionalLong optionalLong) {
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

        // Adds nothing to the report context, so no exchangeSelections variable comes from this
        // feature.
        @Override
        public void append(Context context, Path configLocation, StatusText statusText, boolean fsrEnabled, SettingStore settingStore, ReportType reportType) {

        }
    };


    /**
     * In the Windows implementation this delegates to the VSS toolkit.
     */
    @Override
    boolean isSupported();

    boolean isRunning();

    /**
     * In ExchangeFeatureService this is true when the cached editor has any selection.
     */
    boolean isEnabled();

    /**
     * Current selection in transfer form; the Windows implementation refreshes the server list
     * first.
     */
    ExchangeTransferModel getTransferModel();

    /**
     * Returns the editor's copy() result rather than the cached editor itself.
     */
    ExchangeModelEditor copyModelEditor();

    void updateModel(VssTreeModel vssTreeModel);

    /**
     * Serializes the given model, not the current selection, into JSON bytes; the IOException
     * comes from the JSON writer.
     */
    byte[] getBytes(ExchangeModel exchangeModel) throws IOException;

    /**
     * Forgets and clears each listed database, then persists the result; the IOException comes
     * from writing the model file.
     */
    void forget(Set<ExchangeMailboxDatabasePath> set) throws IOException;
}
