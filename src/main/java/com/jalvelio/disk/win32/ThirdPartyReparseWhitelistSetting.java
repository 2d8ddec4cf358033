/*
 * Supplies third-party reparse id matchers read from a SettingStore; EMPTY ignores the store and
 * returns an empty list.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.settings.SettingStore;

import java.util.Collections;
import java.util.List;

public interface ThirdPartyReparseWhitelistSetting {

    ThirdPartyReparseWhitelistSetting EMPTY = (SettingStore store) -> Collections.emptyList();

    List<BackupReparseDataSupport.ThirdPartyReparseIdMatcher> getValue(SettingStore store);
}
