/*
 * Builds a SpecialPathResolver for a given collection of scanned volumes.
 */
package com.jalvelio.service.selectionmodel;

import com.jalvelio.scan.Volume;
import com.jalvelio.vss.model.SpecialPathResolver;

public interface SpecialPathResolverProvider {

    SpecialPathResolver create(Iterable<Volume> volumes);
}
