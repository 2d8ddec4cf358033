/*
 * Spring configuration, active only when WindowsCondition matches, that builds the
 * WindowsImageBackupService bean. It imports WbadminConfig so the WbadminShellService it needs is
 * defined, and mixes field and parameter injection to collect the constructor's ten arguments.
 */
package com.jalvelio.service.wib;

import com.jalvelio.common.file.FileService;
import com.jalvelio.common.system.SystemService;
import com.jalvelio.common.thread.ThreadControl;
import com.jalvelio.config.WindowsCondition;
import com.jalvelio.registry.win32.WindowsRegistryService;
import com.jalvelio.shared.settings.WibDumpCleanupModeSetting;
import com.jalvelio.shared.settings.WibDumpCleanupSetting;
import com.jalvelio.shared.settings.WibDumpTargetSetting;
import com.jalvelio.shared.settings.WibTypeSetting;
import com.jalvelio.shared.settings.WibVssTypeSetting;
import com.jalvelio.wib.WbadminConfig;
import com.jalvelio.wib.WbadminShellService;
import com.jalvelio.wib.WindowsImageBackupService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Conditional(WindowsCondition.class)
@Import(WbadminConfig.class)
public class WindowsImageBackupConfig {
  /**
   * Field-injected rather than taken as a bean-method parameter; it still reaches the constructor
   * through the field.
   */
  @Autowired
  private SystemService systemService;

  /**
   * Spring resolves each parameter from the context, so every service and setting type listed must
   * have a bean.
   */
  @Bean
  public WindowsImageBackupService windowsImageBackupService(FileService fileService,
                                                             WindowsRegistryService windowsRegistryService,
                                                             ThreadControl threadControl,
                                                             WbadminShellService wbadminShellService,
                                                             WibTypeSetting wibTypeSetting,
                                                             WibVssTypeSetting wibVssTypeSetting,
                                                             WibDumpCleanupSetting dumpCleanupEnabled,
                                                             WibDumpTargetSetting dumpTargetPath,
                                                             WibDumpCleanupModeSetting dumpCleanupMode) {
    // systemService comes from the field and goes in fourth, between threadControl and
    // wbadminShellService; the argument order must follow the constructor's.
    return new WindowsImageBackupService(fileService, windowsRegistryService, threadControl, systemService,
        wbadminShellService, wibTypeSetting, wibVssTypeSetting, dumpCleanupEnabled, dumpTargetPath, dumpCleanupMode);
  }
}
