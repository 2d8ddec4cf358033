/*
 * Keyed store mapping each HardLink to its HardLinkReference in a hash map, so lookups depend on
 * HardLink's equals and hashCode. Callers test has before get, because get throws when nothing is
 * stored.
 */
package com.jalvelio.backup.patching;

import com.jalvelio.scan.HardLink;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;

public class HardLinkReferenceRegistry {
    private final Map<HardLink, HardLinkReference> registry = Maps.newHashMap();

    public boolean has(HardLink hardLink) {
        return registry.containsKey(hardLink);
    }

    public HardLinkReference get(HardLink hardLink) {
        HardLinkReference hardLinkValue = registry.get(hardLink);
        Preconditions.checkNotNull(hardLinkValue, "Registered hardlink value may not be null");
        return hardLinkValue;
    }

    /**
     * Adding a link that is already present replaces the earlier reference.
     */
    public void add(HardLink hardLink, HardLinkReference hardLinkReference) {
        registry.put(hardLink, hardLinkReference);
    }
}
