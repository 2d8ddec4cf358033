/*
 * Registers a Spring-managed boolean setting under the key allow.dangerous.workspace.restore,
 * passing that key and a false default to BooleanSetting.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.BooleanSetting;

import org.springframework.stereotype.Component;

@Component
public class AllowDangerousWorkspaceRestoresSetting extends BooleanSetting {
  public static final String KEY = "allow.dangerous.workspace.restore";
  public static final boolean DEFAULT = false;

  public AllowDangerousWorkspaceRestoresSetting() {
    super(KEY, DEFAULT);
  }
}
