/*
 * Holds a replaceable user model. Each getModel call combines it with the profile setting
 * currently in the given SettingStore, so profile changes are picked up without building a new
 * editor.
 */
package com.jalvelio.service.fsr.common;

import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.FullSystemBackupEnabledProfileSetting;

public class FsrModelEditor {
    private FsrModel.UserModel userModel;
    private final FullSystemBackupEnabledProfileSetting fullSystemBackupEnabledProfileSetting;

    /**
     * Package-private, so instances come from FsrModelEditorFactory.
     */
    FsrModelEditor(FsrModel.UserModel userModel, FullSystemBackupEnabledProfileSetting fullSystemBackupEnabledProfileSetting) {
        this.userModel = userModel;
        this.fullSystemBackupEnabledProfileSetting = fullSystemBackupEnabledProfileSetting;
    }

    public FsrModel getModel(SettingStore settingStore) {
        return new FsrModel(userModel, fullSystemBackupEnabledProfileSetting.getValue(settingStore).map(FsrModel.ProfileModel::new));
    }

    public void setUserModel(FsrModel.UserModel model) {
        this.userModel = model;
    }
}
