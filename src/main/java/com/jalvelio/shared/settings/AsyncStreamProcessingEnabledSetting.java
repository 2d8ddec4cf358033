/*
 * Registers a Spring-managed boolean setting under async_streams.enabled that defaults to true,
 * with no behaviour beyond BooleanSetting.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.BooleanSetting;

import org.springframework.stereotype.Component;

@Component
public class AsyncStreamProcessingEnabledSetting extends BooleanSetting {
  public static final String KEY = "async_streams.enabled";
  public static final boolean DEFAULT = true;

  public AsyncStreamProcessingEnabledSetting() {
    super(KEY, DEFAULT);
  }
}
