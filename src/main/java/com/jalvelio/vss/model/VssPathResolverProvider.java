/*
 * Factory contract producing a VssPathResolver for a given collection of volumes.
 */
package com.jalvelio.vss.model;

import com.jalvelio.scan.Volume;

public interface VssPathResolverProvider {
    VssPathResolver create(Iterable<Volume> volumes);
}
