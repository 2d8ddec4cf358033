/*
 * Declares one query that decides, from a given setting store, whether something is enabled.
 */
package com.jalvelio.wib;

import com.jalvelio.settings.SettingStore;

public interface FsrEnabledSetting {

    boolean isEnabled(SettingStore settings);
}
