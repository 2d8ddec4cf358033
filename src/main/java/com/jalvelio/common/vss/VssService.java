package com.jalvelio.common.vss;

import com.jalvelio.settings.SettingStore;
import com.jalvelio.vss.model.VssPathResolver;

import java.util.List;

/**
 * A VSS backed feature. Each run takes a snapshot of the feature's state, so later edits of the
 * feature do not change a run under way.
 */
public interface VssService {

    /**
     * @param customizers      the customizers enabled for the run
     * @param vssPathResolver  resolves writer paths of the run
     * @param settingStore     settings of the run
     * @return the feature's state for one backup.
     */
    VssBackupService snapForBackup(List<VssServiceCustomizer> customizers, VssPathResolver vssPathResolver,
                                   SettingStore settingStore);

    /**
     * @param customizers      the customizers enabled for the run
     * @param vssPathResolver  resolves writer paths of the run
     * @param settingStore     settings of the run
     * @return the feature's state for one size calculation.
     */
    VssSizeService snapForSize(List<VssServiceCustomizer> customizers, VssPathResolver vssPathResolver,
                               SettingStore settingStore);
}
