/*
 * Supplies an optional Stub; an empty Optional means no stub.
 */
package com.jalvelio.scan;

import java.util.Optional;

public interface StubInput {
    Optional<? extends Stub> getStub();
}
