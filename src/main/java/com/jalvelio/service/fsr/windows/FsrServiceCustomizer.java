/*
 * Exposes the full-system-restore model to the VSS service. It counts as enabled when the model
 * built from the current config path says so, and as empty exactly when it is not enabled. When
 * configured, it includes everything under the TertiaryFeature authority.
 */
package com.jalvelio.service.fsr.windows;

import com.jalvelio.common.config.ConfigPath;
import com.jalvelio.common.vss.VssModelEditor;
import com.jalvelio.common.vss.VssServiceCustomizer;
import com.jalvelio.selection.Authority;
import com.jalvelio.service.fsr.common.FsrModelEditorFactory;
import com.jalvelio.settings.SettingStore;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class FsrServiceCustomizer implements VssServiceCustomizer {

    private final FsrModelEditorFactory fsrModelEditorFactory;
    private final ConfigPath configPath;

    @Autowired
    FsrServiceCustomizer(FsrModelEditorFactory fsrModelEditorFactory, ConfigPath configPath) {
        this.fsrModelEditorFactory = fsrModelEditorFactory;
        this.configPath = configPath;
    }

    @Override
    public boolean isEnabled(SettingStore settingStore) {
        // A new model editor is created from the config path on each call, so the answer follows
        // the current config and settings.
        return fsrModelEditorFactory.create(configPath.get()).getModel(settingStore).isEnabled();
    }

    @Override
    public boolean isEmpty(SettingStore settingStore) {
        return !isEnabled(settingStore);
    }

    public void configure(VssModelEditor modelEditor) {
        modelEditor.includeAll(Authority.TertiaryFeature);
    }
}
