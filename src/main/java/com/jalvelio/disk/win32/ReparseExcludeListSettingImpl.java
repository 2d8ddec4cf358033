/*
 * Turns the Win32 reparse exclude list setting into reparse matchers. The setting's raw text is
 * read from the SettingStore passed in and parsed by the shared ReparseTagMatcherListParser.
 * Nothing is cached, so each getValue call reads the store and parses again.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.Win32ReparseExcludeListSetting;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class ReparseExcludeListSettingImpl implements ReparseExcludeListSetting {

  private final Win32ReparseExcludeListSetting setting;
  private final ReparseTagMatcherListParser parser;

  @Autowired
  ReparseExcludeListSettingImpl(
      final Win32ReparseExcludeListSetting setting,
      final ReparseTagMatcherListParser parser) {
    this.setting = setting;
    this.parser = parser;
  }

  public List<BackupReparseDataSupport.ReparseIdMatcher> getValue(
      final SettingStore settingStore) {
    return parser.parse(setting.getValue(settingStore));
  }
}
