package com.jalvelio.shared.settings;

import com.jalvelio.settings.StringSetting;

import org.springframework.stereotype.Component;

/**
 * This setting will indicate where to save the dump to.
 * This setting by default is empty, which should signify
 * that the user does not want to target anything.
 */
@Component
public class WibDumpTargetSetting extends StringSetting {
  public static final String KEY = "wib.dump.target";
  /**
   * An empty string stands for no dump target, so readers must treat "" as unset, not as a path.
   */
  public static final String DEFAULT = "";

  public WibDumpTargetSetting() {
    super(KEY, DEFAULT);
  }
}
