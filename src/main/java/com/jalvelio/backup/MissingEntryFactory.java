/*
 * Builds a MissingEntry from a set of copy index ids.
 */
package com.jalvelio.backup;

import java.util.Set;
import java.util.UUID;

public interface MissingEntryFactory {

	public MissingEntry create(Set<UUID> copyIndices);

}
