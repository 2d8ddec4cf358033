package com.jalvelio.shared.settings;

import com.jalvelio.settings.EnumSetting;

import org.springframework.stereotype.Component;

/**
 * This will translate to whatever --vss <arg> <i>arg</i>
 * will be.
 */
@Component
public class WibVssTypeSetting extends EnumSetting<WibVssTypeSetting.VssType> {
  public static final String KEY = "wib.vss.type";
  /**
   * The DEFAULT constant marks a missing setting, so callers decide what it means for the --vss
   * argument.
   */
  public static final VssType DEFAULT = VssType.DEFAULT;

  public WibVssTypeSetting() {
    super(KEY, DEFAULT, VssType.class);
  }

  public enum VssType {
    /**
     * The default, used when the setting is missing.
     */
    DEFAULT,
    /**
     * This instructs WIB to use VSS when taking the back up.
     */
    FULL,
    /**
     * This instructs WIB to use Copy Shadow Service when taking backup.
     */
    COPY
  }
}
