/*
 * Creates a MergeCalculation builder for one account and stub mount.
 */
package com.jalvelio.service.stubs;

import java.util.UUID;

interface MergeCalculationBuilderFactory {
  MergeCalculation.Builder createBuilder(UUID accountId, StubMount mount);
}
