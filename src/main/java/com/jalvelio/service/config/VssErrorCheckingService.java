/*
 * Declares one check that takes settings, a supplier telling whether VSS is enabled, captured
 * Windows event logs, a logger and the collector that receives any issues.
 */
package com.jalvelio.service.config;

import com.jalvelio.common.issue.IssueCollector;
import com.jalvelio.event.win32.WindowsEventLogCapture;
import com.jalvelio.settings.SettingStore;

import java.util.function.BooleanSupplier;

import org.slf4j.Logger;

public interface VssErrorCheckingService {

  void check(SettingStore settingStore, BooleanSupplier vssEnabled,
      WindowsEventLogCapture windowsEventLogs, Logger logger, IssueCollector issueCollector);
}
