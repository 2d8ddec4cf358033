/*
 * Spring bean for the integer setting update.required.diskspace, defaulting to 500 within declared
 * bounds of 0 to 500000; the constructor receives only key and default.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.IntegerSetting;

import org.springframework.stereotype.Component;

@Component
public class UpdateRequiredDiskspaceSetting extends IntegerSetting {
  public static final String KEY = "update.required.diskspace";
  public static final int MINIMUM = 0;
  public static final int DEFAULT = 500;
  public static final int MAXIMUM = 500000;

  public UpdateRequiredDiskspaceSetting() {
    super(KEY, DEFAULT);
  }
}
