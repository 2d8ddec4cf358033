/*
 * Cleanup used when NotWindowsCondition matches: it deletes nothing and only logs a localized
 * debug message, so callers may invoke cleanup on any platform.
 */
package com.jalvelio.systemstate;

import com.jalvelio.common.StringResource;
import com.jalvelio.config.NotWindowsCondition;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

@Component
@Conditional(NotWindowsCondition.class)
public class SystemStateCleanupServiceDisabled implements SystemStateCleanupService {
  private static final Logger LOGGER = LoggerFactory.getLogger(SystemStateCleanupServiceDisabled.class);

  private final StringResource strRes;

  @Autowired
  public SystemStateCleanupServiceDisabled(StringResource strRes) {
    this.strRes = strRes;
  }

  @Override
  public void cleanup() {
    // strRes.format runs before the logger checks the debug level.
    LOGGER.debug(strRes.format("system.state.cleanup.disabled"));
  }
}
