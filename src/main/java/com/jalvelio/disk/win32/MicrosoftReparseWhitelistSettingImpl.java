/*
 * Turns the Win32 Microsoft reparse whitelist setting into reparse matchers. The setting's raw
 * text is read from the SettingStore passed in and handed to the shared
 * ReparseTagMatcherListParser. Nothing is cached, so each getValue call reads the store and parses
 * the text again.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.Win32MicrosoftReparseWhitelistSetting;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class MicrosoftReparseWhitelistSettingImpl implements MicrosoftReparseWhitelistSetting {

  private final Win32MicrosoftReparseWhitelistSetting setting;
  private final ReparseTagMatcherListParser parser;

  @Autowired
  MicrosoftReparseWhitelistSettingImpl(
      final Win32MicrosoftReparseWhitelistSetting setting,
      final ReparseTagMatcherListParser parser) {
    this.setting = setting;
    this.parser = parser;
  }

  public List<BackupReparseDataSupport.ReparseIdMatcher> getValue(
      final SettingStore settingStore) {
    return parser.parse(setting.getValue(settingStore));
  }
}
