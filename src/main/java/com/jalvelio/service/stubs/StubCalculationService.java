/*
 * Spring component whose factory hands out plain StubCalculation.Builder instances; each
 * createBuilderFactory() call returns a new, stateless Factory.
 */
package com.jalvelio.service.stubs;

import java.util.stream.Stream;

import org.springframework.stereotype.Component;

@Component
class StubCalculationService {

    StubCalculationBuilderFactory createBuilderFactory() {
        return new Factory();
    }



    static class Factory implements StubCalculationBuilderFactory {

        @Override
        public StubCalculation.Builder createBuilder(Stream<StubInput.Mount.Entry> entries) {
            return new StubCalculation.Builder(entries);
        }
    }
}
