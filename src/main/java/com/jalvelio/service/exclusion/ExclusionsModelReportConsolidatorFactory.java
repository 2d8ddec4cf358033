/*
 * Spring component that builds ExclusionsModelReportConsolidator instances, each bound to the path
 * passed in and sharing this factory's single ExclusionsIOService.
 */
package com.jalvelio.service.exclusion;

import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ExclusionsModelReportConsolidatorFactory {

  private final ExclusionsIOService exclusionsIOService;

  @Autowired
  public ExclusionsModelReportConsolidatorFactory(ExclusionsIOService exclusionsIOService) {
    this.exclusionsIOService = exclusionsIOService;
  }

  public ExclusionsModelReportConsolidator createExclusionsModelReportConsolidator(Path path) {
    // Returns a new consolidator on every call; nothing is cached per path.
    return new ExclusionsModelReportConsolidator(exclusionsIOService, path);
  }
}
