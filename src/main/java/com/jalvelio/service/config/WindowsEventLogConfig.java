/*
 * Configures the check that turns VSS errors found in captured Windows event logs into error
 * issues. Each issue is logged and then passed to the collector. The configuration also supplies
 * event log capture, a real service under WindowsCondition and the DISABLED capture under
 * NotWindowsCondition.
 */
package com.jalvelio.service.config;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.config.NotWindowsCondition;
import com.jalvelio.config.WindowsCondition;
import com.jalvelio.event.win32.WindowsEventLogCapture;
import com.jalvelio.event.win32.WindowsEventLogCaptureSupplier;
import com.jalvelio.messages.eventlog.WindowsEventLogCaptureService;
import com.jalvelio.shared.settings.VssErrorCheckingEnabledSetting;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

@Configuration
public class WindowsEventLogConfig {

  /**
   * Source and id passed to getErrors to select the event log entries that are reported.
   */
  private static final String TARGET_EVENT_SOURCE = "VSS";
  private static final int TARGET_EVENT_ID = 8193;

  @Bean
  public VssErrorCheckingService vssErrorCheckingService(
      VssErrorCheckingEnabledSetting vssErrorCheckingEnabledSetting,
      StringResource strRes) {
    return (settingStore, vssEnabled, windowsEventLogs, logger, issueCollector) -> {
      // Both conditions must hold. The supplier is checked first, so the setting is not read when
      // VSS is off.
      if (vssEnabled.getAsBoolean() && vssErrorCheckingEnabledSetting.getValue(settingStore)) {
        List<String> vssErrors = windowsEventLogs.getErrors(TARGET_EVENT_SOURCE, TARGET_EVENT_ID);
        // With no matching entries the check returns without creating or reporting anything.
        if (vssErrors.isEmpty()) {
          return;
        }

        // One issue per error message, in list order. Each is logged with the string resource
        // before the collector handles it.
        createIssues(vssErrors).forEach(issue -> {
          issue.logIssue(strRes, logger);
          issueCollector.handle(issue);
        });
      }
    };
  }

  /**
   * Every message becomes an error issue under the same string key, with the message as its
   * argument, so two errors give two issues.
   */
  private List<Issue> createIssues(List<String> vssErrors) {
    final String key = "vss.error.in.event.log.0";
    return vssErrors.stream().map(errorMessage -> Issue.error(key, errorMessage))
        .collect(Collectors.toList());
  }

  @Bean
  @Conditional(WindowsCondition.class)
  public WindowsEventLogCaptureSupplier windowsEventLogCaptureSupplier(
      StringResource strRes) {
    // Each call to the supplier creates a new capture service.
    return () -> new WindowsEventLogCaptureService(strRes);
  }

  @Bean
  @Conditional(NotWindowsCondition.class)
  public WindowsEventLogCaptureSupplier nonWindowsEventLogCaptureSupplier() {
    return () -> WindowsEventLogCapture.DISABLED;
  }
}
