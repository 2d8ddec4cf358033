package com.jalvelio.shared.settings;

import com.jalvelio.settings.SettingStore;
import com.jalvelio.settings.StringSetting;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.springframework.stereotype.Component;

/**
 * This setting is used to define the writers that can be
 * offline during a backup.
 */
@Component
public class VssWriterOfflineSetting extends StringSetting {
  public static final String KEY = "vss.allowed.offline.writers";
  public static final String DEFAULT = "";

  public VssWriterOfflineSetting() {
    super(KEY, DEFAULT);
  }

  /**
   * Utility method for converting the value into a set of UUIDs.
   * @param settingStore - Settings storage engine.
   * @return - The UUIDs as a set.
   */
  public Set<UUID> getAllowedOfflineWriters(final SettingStore settingStore) {
    // Empty is mapped to null first so that "" gives an empty set; splitting "" would yield one
    // empty token and make UUID parsing throw.
    final String val = Strings.emptyToNull(this.getValue(settingStore));
    // Tokens are not trimmed and empty tokens are not dropped, so "a, b" or a trailing comma
    // throws IllegalArgumentException, while duplicate UUIDs collapse in the set.
    return val == null ? Collections.emptySet() :
        StreamSupport.stream(Splitter.on(",").split(val).spliterator(), false)
            .map(UUID::fromString)
            .collect(Collectors.toSet());
  }
}
