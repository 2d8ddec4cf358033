package com.jalvelio.common.feature;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.settings.SettingStore;

/**
 * A part of the product that can be switched on: whether this installation can run it at all, and
 * whether the settings turn it on.
 */
public interface Feature {

    /**
     * @return Whether the feature can run on this platform and installation.
     */
    boolean isSupported();

    /**
     * @param settingStore The settings to read.
     * @return Whether the feature is turned on.
     */
    boolean isEnabled(SettingStore settingStore);

    /**
     * @param settingStore The settings to read.
     * @return Whether the feature has nothing to back up; a feature that cannot run or is turned
     * off has nothing.
     */
    default boolean isEmpty(SettingStore settingStore) {
        // If the feature is not supported, the check stops there and isEnabled is never called.
        return !isSupported() || !isEnabled(settingStore);
    }

    /**
     * @param issueHandler Told what keeps the feature from running.
     * @return Whether the feature can run now; by default, whether it can run here and is turned on.
     */
    default boolean isReady(StringResource strRes, SettingStore settingStore, IssueHandler issueHandler) {
        // This default reports nothing to issueHandler and does not use strRes.
        return isSupported() && isEnabled(settingStore);
    }

}
