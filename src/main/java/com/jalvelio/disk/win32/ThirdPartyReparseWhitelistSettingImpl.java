/*
 * Turns the Win32 third-party reparse whitelist setting into tag-and-GUID matchers. The setting's
 * raw text is read from the SettingStore passed in and parsed by
 * ThirdPartyReparseMatcherListParser. Nothing is cached, so each getValue call reads the store and
 * parses again.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.Win32ThirdPartyReparseWhitelistSetting;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class ThirdPartyReparseWhitelistSettingImpl implements ThirdPartyReparseWhitelistSetting {

  private final Win32ThirdPartyReparseWhitelistSetting setting;
  private final ThirdPartyReparseMatcherListParser parser;

  @Autowired
  ThirdPartyReparseWhitelistSettingImpl(
      final Win32ThirdPartyReparseWhitelistSetting setting,
      final ThirdPartyReparseMatcherListParser parser) {
    this.setting = setting;
    this.parser = parser;
  }

  public List<BackupReparseDataSupport.ThirdPartyReparseIdMatcher> getValue(
      final SettingStore settingStore) {
    return parser.parse(setting.getValue(settingStore));
  }
}
