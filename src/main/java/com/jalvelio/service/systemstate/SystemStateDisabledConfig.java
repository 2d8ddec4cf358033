/*
 * Provides, on hosts matching NotWindowsCondition, a SystemStateFeature bean that stands in for
 * the real system-state feature. It reports the feature as unsupported, disabled and not running,
 * and keeps the SYSTEM_STATE id and internal name so lookups by feature type still resolve. Query
 * methods answer with empty lists or Optional.empty, while model building, editing, serialization,
 * restore and forget throw. reset and report appending do nothing. Code that only asks whether the
 * feature is supported or enabled works unchanged; code that goes on to build or edit a model gets
 * an exception.
 */
package com.jalvelio.service.systemstate;

import com.jalvelio.service.insight.index.models.DataStoreFeatureRecord;
import com.jalvelio.service.insight.calculations.calculator.InsightFeatureCounts;
import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StatusText;
import com.jalvelio.common.feature.FeatureType;
import com.jalvelio.common.meta.MetaDataItem;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.config.NotWindowsCondition;
import com.jalvelio.dto.systemstate.SystemStateTransferModel;
import com.jalvelio.service.report.selection.ReportType;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.vss.model.VssTreeModel;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.thymeleaf.context.Context;

@Configuration
@Conditional(NotWindowsCondition.class)
public class SystemStateDisabledConfig {

    /**
     * Anonymous implementation returned as the only SystemStateFeature bean under this condition;
     * it holds no state, so every call answers the same way.
     */
    @Bean
    public SystemStateFeature systemStateFeature() {
        return new SystemStateFeature() {
            @Override
            public List<DataStoreFeatureRecord> getInsightFeatureInfo(InsightFeatureCounts counts, VssTreeModel tree) {
                return Collections.emptyList();
            }

            @Override
            public int getId() {
                return FeatureType.SYSTEM_STATE.getId();
            }

            @Override
            public String getInternalName() {
                return FeatureType.SYSTEM_STATE.getName();
            }

            // Returning false here, and from both isEnabled variants and isRunning, is what
            // callers can check before reaching the methods below that throw.
            @Override
            public boolean isSupported() {
                return false;
            }

            public boolean isEnabled(SettingStore settingStore) {
                return false;
            }

            // An empty list means a backup on this host carries no system-state metadata items.
            public List<MetaDataItem> metaData(CancellationToken cancellationToken) {
                return Collections.emptyList();
            }

            // Restoring metadata is refused outright instead of being ignored, so nothing is
            // silently lost.
            public void restoreMetaData(Map<TreePath, byte[]> metaData) {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean isRunning() {
                return false;
            }

            @Override
            public boolean isEnabled() {
                return false;
            }

            // Both updateModel variants, copyModelEditor, createTransferModel and getBytes throw,
            // so any attempt to build, edit or serialize a system-state model fails at its first
            // call.
            @Override
            public SystemStateModel updateModel() {
                throw new UnsupportedOperationException();
            }

            @Override
            public SystemStateModel updateModel(VssTreeModel vssTreeModel) {
                throw new UnsupportedOperationException();
            }

            @Override
            public SystemStateTransferModel createTransferModel(SystemStateModel systemStateModel) {
                throw new UnsupportedOperationException();
            }

            @Override
            public SystemStateModelEditor copyModelEditor() {
                throw new UnsupportedOperationException();
            }

            @Override
            public byte[] getBytes(SystemStateModel systemStateModel) {
                throw new UnsupportedOperationException();
            }

            // Reads from a backup as absent instead of failing, so inspecting an existing backup
            // does not throw.
            @Override
            public Optional<SystemStateTransferModel> loadFromBackup(BackupInfo backupInfo) {
                return Optional.empty();
            }

            @Override
            public void forget(Set<WriterPath> writers, Set<ComponentPath> components) throws IOException {
                // Throws a checked IOException subtype, matching the declared throws clause, so
                // callers that handle IOException around forget take their usual path.
                throw new UnsupportedEncodingException();
            }

            // Every remember, forget, include, exclude, remove and clear method throws, so no
            // selection edit is accepted.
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

            // Does nothing, so resetting the feature succeeds with no effect.
            @Override
            public void reset() {
            }

            // Adds nothing to the report, so report generation continues without a system-state
            // section.
            @Override
            public void append(Context report, Path reportFile, StatusText statusText, boolean settingEnabled, SettingStore settingStore, ReportType reportType) {
            }
        };
    }
}
