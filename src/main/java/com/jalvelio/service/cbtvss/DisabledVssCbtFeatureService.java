/*
 * Stands in for the feature on hosts where NotWindowsCondition holds. It reports the feature as
 * unsupported and disabled, exports no metadata and does nothing on restore, while model access
 * throws.
 */
package com.jalvelio.service.cbtvss;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.meta.MetaDataItem;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.config.NotWindowsCondition;
import com.jalvelio.dto.cbt.VssCbtSettingsModel;
import com.jalvelio.settings.SettingStore;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Service;

/**
 * Implementation of {@link VssCbtFeatureService} which is used when OS is not Windows.
 */
@Service
@Conditional(NotWindowsCondition.class)
public class DisabledVssCbtFeatureService implements VssCbtFeatureService {

    @Override
    public boolean isSupported() {
        return false;
    }

    @Override
    public boolean isEnabled(SettingStore store) {
        return false;
    }

    /**
     * The given metadata is ignored, so restoring on these hosts leaves no settings behind.
     */
    @Override
    public void restoreMetaData(Map<TreePath, byte[]> metaData) {

    }

    @Override
    public List<MetaDataItem> metaData(CancellationToken cancellationToken) {
        return Collections.emptyList();
    }

    /**
     * There is no model to return here, so call this only after isSupported returns true.
     */
    @Override
    public VssCbtSettingsModel getModel() {
        throw new NoSuchElementException();
    }

    /**
     * Every write is rejected rather than silently dropped.
     */
    @Override
    public void setModel(VssCbtSettingsModel model) {
        throw new UnsupportedOperationException();
    }
}
