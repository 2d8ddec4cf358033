/*
 * Spring configuration that wires up the tree of restore options. It builds one parameter per UI
 * setting, groups them into the alternate-location and original-location choices, and exposes a
 * single LocationParameter bean that covers both.
 */
package com.jalvelio.ui.restore.setup;

import com.jalvelio.ui.settings.RestoreDefaultPathSetting;
import com.jalvelio.ui.settings.UiRestoreEmptyDirectoriesSetting;
import com.jalvelio.ui.settings.UiRestoreFilePermissionsSetting;
import com.jalvelio.ui.settings.UiRestoreFoldersModeSetting;
import com.jalvelio.ui.settings.UiRestoreOriginalLocationSetting;
import com.jalvelio.ui.settings.UiRestoreOverwritesFilesSetting;
import com.jalvelio.ui.settings.UiRestoreVerifyFilesSetting;
import com.google.common.collect.ImmutableList;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class RestoreSetupConfig {

    /**
     * The same option instances go into both choices. A value changed while one choice is selected
     * is therefore seen by the other, and load, save and apply reach the shared options through
     * whichever branch runs.
     */
    @Bean
    LocationParameter locationParameter(
            UiRestoreOverwritesFilesSetting uiRestoreOverwritesFilesSetting,
            UiRestoreFilePermissionsSetting uiRestoreFilePermissionsSetting,
            UiRestoreOriginalLocationSetting uiRestoreOriginalLocationSetting,
            UiRestoreEmptyDirectoriesSetting uiRestoreEmptyDirectoriesSetting,
            UiRestoreFoldersModeSetting uiRestoreFoldersModeSetting,
            UiRestoreVerifyFilesSetting uiRestoreVerifyFilesSetting,
            RestoreDefaultPathSetting restoreDefaultPathSetting) {
        // Used only by the alternate choice, so restoring to the original location sends no
        // "restorePath".
        RestorePathParameter restorePathParameter = new RestorePathParameter(restoreDefaultPathSetting);
        OverwriteParameter overwriteParameter = new OverwriteParameter(uiRestoreOverwritesFilesSetting);
        RestoreExtraParameter restoreExtraParameter = new RestoreExtraParameter(uiRestoreFilePermissionsSetting);
        RestoreEmptyDirectoriesParameter restoreEmptyDirectoriesParameter = new RestoreEmptyDirectoriesParameter(
                uiRestoreEmptyDirectoriesSetting);
        // Listed only in the alternate advanced options, so the folders mode is neither applied
        // nor saved while the original location is selected.
        FoldersModeParameter restoreOmitDirectoriesParameter = new FoldersModeParameter(uiRestoreFoldersModeSetting);
        VerifyFilesParameter verifyFilesParameter = new VerifyFilesParameter(uiRestoreVerifyFilesSetting);

        // Each sub-list is applied in the order written here, with the common options before the
        // advanced ones.
        AlternateLocationParameter alternateLocationParameter = new AlternateLocationParameter(
                // Common options
                ImmutableList.of(
                        restorePathParameter
                ),
                // Advanced options
                ImmutableList.of(
                        overwriteParameter,
                        restoreExtraParameter,
                        restoreEmptyDirectoriesParameter,
                        restoreOmitDirectoriesParameter,
                        verifyFilesParameter
                ));
        // Uses the same objects as the alternate advanced list except the folders mode, and has no
        // common options.
        OriginalLocationParameter originalLocationParameter = new OriginalLocationParameter(
                // Advanced options
                ImmutableList.of(
                        overwriteParameter,
                        restoreExtraParameter,
                        restoreEmptyDirectoriesParameter,
                        verifyFilesParameter
                ));
        // At load time, the original-location setting passed here decides which choice starts out
        // selected.
        return new LocationParameter(uiRestoreOriginalLocationSetting, alternateLocationParameter, originalLocationParameter);
    }
}
