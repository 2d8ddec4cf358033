/*
 * A Spring component that holds the shared collaborators of BackupDownloadService and builds a new
 * service on each call. Each call combines those collaborators with the two dependencies the
 * caller supplies: a storage system and a restore context factory. Nothing is cached between
 * calls, so each service gets exactly the storage system and restore context factory it was given.
 */
package com.jalvelio.service.backup;

import com.jalvelio.backup.BackupInfoFactory;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.layout.OsDetailSupplier;
import com.jalvelio.restore.FilesRestoreScanConfigurationScenarioFactory;
import com.jalvelio.scan.calculator.CalculatorFunctionsFactory;
import com.jalvelio.security.SecurityServiceProvider;
import com.jalvelio.service.restore.RestoreContextFactory;
import com.jalvelio.shared.progress.SpeedMessage;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BackupDownloadServiceFactory {

  private final StringResource strRes;
  private final SecurityServiceProvider securityServiceProvider;
  private final BackupInfoFactory backupInfoFactory;
  private final FileService fileService;
  private final ObjectMapper objectMapper;
  private final SpeedMessage.Factory speedMessageFactory;
  private final FilesRestoreScanConfigurationScenarioFactory
      filesRestoreScanConfigurationFactory;
  private final CalculatorFunctionsFactory calculatorFunctionsFactory;
  private final OsDetailSupplier osDetailSupplier;

  /**
   * Spring injects the shared collaborators once. The service's storageSystem and
   * restoreContextFactory are not fields here, because they change from call to call.
   */
  @Autowired
  public BackupDownloadServiceFactory(
      StringResource strRes,
      SecurityServiceProvider securityServiceProvider,
      BackupInfoFactory backupInfoFactory,
      FilesRestoreScanConfigurationScenarioFactory filesRestoreScanConfigurationFactory,
      FileService fileService,
      ObjectMapper objectMapper,
      SpeedMessage.Factory speedMessageFactory,
      CalculatorFunctionsFactory calculatorFunctionsFactory,
      OsDetailSupplier osDetailSupplier) {
    this.strRes = strRes;
    this.filesRestoreScanConfigurationFactory = filesRestoreScanConfigurationFactory;
    this.securityServiceProvider = securityServiceProvider;
    this.backupInfoFactory = backupInfoFactory;
    this.fileService = fileService;
    this.objectMapper = objectMapper;
    this.speedMessageFactory = speedMessageFactory;
    this.calculatorFunctionsFactory = calculatorFunctionsFactory;
    this.osDetailSupplier = osDetailSupplier;
  }

  /**
   * Arguments must follow the package-private constructor's order, in which storageSystem and
   * restoreContextFactory are the fifth and sixth parameters. Both constructors take parameters of
   * the same type in different orders, so a swap would likely fail to compile rather than pass
   * silently.
   */
  public BackupDownloadService createService(
      StorageSystem storageSystem, RestoreContextFactory restoreContextFactory) {
    return new BackupDownloadService(
        strRes,
        securityServiceProvider,
        fileService,
        objectMapper,
        storageSystem,
        restoreContextFactory,
        backupInfoFactory,
        filesRestoreScanConfigurationFactory,
        speedMessageFactory,
        calculatorFunctionsFactory,
        osDetailSupplier);
  }
}
