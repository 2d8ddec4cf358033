/*
 * Contract for adding report data to a Thymeleaf template context, given the report file path,
 * status text, success flag, setting store and report type.
 */
package com.jalvelio.service.report;

import com.jalvelio.common.StatusText;
import com.jalvelio.service.report.selection.ReportType;
import com.jalvelio.settings.SettingStore;

import java.nio.file.Path;

import org.thymeleaf.context.Context;

public interface ReportContextService {

  void append(
      Context context,
      Path reportFilePath,
      StatusText statusText,
      boolean success,
      SettingStore settingStore,
      ReportType reportType);
}
