/*
 * Builds a SpecialStringResolver for a given collection of scanned volumes.
 */
package com.jalvelio.service.selectionmodel;

import com.jalvelio.scan.Volume;

public interface SpecialStringResolverProvider {

    SpecialStringResolver create(Iterable<Volume> volumes);

}
