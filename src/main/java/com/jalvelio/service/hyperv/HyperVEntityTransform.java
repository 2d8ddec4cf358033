/*
 * Maps each entity kind. A server always yields a server, while hosts and virtual machines return
 * an Optional that may be empty.
 */
package com.jalvelio.service.hyperv;

import java.util.Optional;

public interface HyperVEntityTransform {

    HyperVServer apply(HyperVServer server);

    Optional<HyperVHostComponent> apply(HyperVHostComponent host);

    Optional<HyperVVirtualMachine> apply(HyperVVirtualMachine vm);

}
