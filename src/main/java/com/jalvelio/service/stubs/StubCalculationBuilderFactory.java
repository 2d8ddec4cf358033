/*
 * Makes a StubCalculation builder over a given entry stream.
 */
package com.jalvelio.service.stubs;

import java.util.stream.Stream;

interface StubCalculationBuilderFactory {
	StubCalculation.Builder createBuilder(Stream<StubInput.Mount.Entry> entries);
}
