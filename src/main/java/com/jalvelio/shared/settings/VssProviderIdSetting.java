package com.jalvelio.shared.settings;

import com.jalvelio.settings.SettingStore;
import com.jalvelio.settings.StringSetting;
import com.google.common.base.Strings;

import java.util.Optional;
import java.util.UUID;

import org.springframework.stereotype.Component;

@Component
public class VssProviderIdSetting extends StringSetting {
  public static final String KEY = "vss.provider.id";
  public static final String DEFAULT = "";

  public VssProviderIdSetting() {
    super(KEY, DEFAULT);
  }

  /**
   * Convenience method for retrieving the VSS provider as a UUID.
   * Returns Optional.empty() if the setting evaluates to null or empty.
   * @param settingStore - Settings storage engine.
   * @return - Optional UUID.
   */
  public Optional<UUID> getUuid(final SettingStore settingStore) {
    // A stored empty string becomes null, so an unset provider yields Optional.empty() rather than
    // a parse failure.
    final String val = Strings.emptyToNull(this.getValue(settingStore));
    // Text that is not empty but is not a UUID makes UUID.fromString throw
    // IllegalArgumentException instead of returning empty.
    return Optional.ofNullable(val == null ? null : UUID.fromString(val));
  }
}
