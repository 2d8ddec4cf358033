/*
 * Reads the user exclusions model stored under a given backup path instead of the service's
 * configuration path, falling back to a model with every exclusion disabled when nothing loads.
 */
package com.jalvelio.service.exclusion;

import com.jalvelio.dto.exclusions.UserExclusionsModel;

import java.nio.file.Path;

public class ExclusionsModelReportConsolidator implements ExclusionsModelProvider {

  private final ExclusionsIOService exclusionsIOService;
  private final Path backupPath;

  public ExclusionsModelReportConsolidator(ExclusionsIOService exclusionsIOService,
      Path backupPath) {
    this.exclusionsIOService = exclusionsIOService;
    this.backupPath = backupPath;
  }

  @Override
  public UserExclusionsModel getUserExclusions() {
    // getModel resolves the model file beneath backupPath and, if that file is absent, may write a
    // converted legacy model there.
    return exclusionsIOService.getModel(backupPath).orElse(
        createDefault());
  }

  private UserExclusionsModel createDefault() {
    return new UserExclusionsModel(false, null, false, null, false, null);
  }
}
