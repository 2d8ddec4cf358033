/*
 * Spring component that binds a string resource and archiving options into a factory. Callers can
 * then create MergeCalculation builders for each account and mount, all sharing those two objects.
 */
package com.jalvelio.service.stubs;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.stubs.ArchivingTaskOptionsModel;

import java.util.UUID;

import org.springframework.stereotype.Component;

@Component
class MergeCalculationService {
  /**
   * Each call returns a new Factory holding the given resource and options, so separate tasks can
   * use different options.
   */
  Factory createBuilderFactory(StringResource stringResource, ArchivingTaskOptionsModel options) {
    return new Factory(stringResource, options);
  }

  static class Factory implements MergeCalculationBuilderFactory {
    private final StringResource stringResource;
    private final ArchivingTaskOptionsModel options;

    public Factory(StringResource stringResource, ArchivingTaskOptionsModel options) {
      this.stringResource = stringResource;
      this.options = options;
    }

    @Override
    public MergeCalculation.Builder createBuilder(UUID accountId, StubMount mount) {
      return new MergeCalculation.Builder(stringResource, accountId, mount, options);
    }
  }
}
