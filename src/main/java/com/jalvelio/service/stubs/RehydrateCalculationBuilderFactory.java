/*
 * Creates a calculation builder for a mount disk check and an entry stream;
 * RehydrateCalculationService.Factory implements it.
 */
package com.jalvelio.service.stubs;

import java.util.stream.Stream;

interface RehydrateCalculationBuilderFactory {
	RehydrateCalculation.Builder createBuilder(MountDiskCheck mountDiskCheck, Stream<RehydrateInput.Mount.Entry> entries);
}
