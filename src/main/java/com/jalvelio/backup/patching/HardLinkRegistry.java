/*
 * Hash-map store from HardLink to HardLinkValue, filled by PatcherHardLinkTracker.commit and read
 * back with has and get.
 */
package com.jalvelio.backup.patching;

import com.jalvelio.scan.HardLink;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;

public class HardLinkRegistry {
    private final Map<HardLink, HardLinkValue> registry = Maps.newHashMap();

    public boolean has(HardLink hardLink) {
        return registry.containsKey(hardLink);
    }

    public HardLinkValue get(HardLink hardLink) {
        HardLinkValue hardLinkValue = registry.get(hardLink);
        // An unregistered link throws NullPointerException here, so callers test has first.
        Preconditions.checkNotNull(hardLinkValue, "Registered hardlink value may not be null");
        return hardLinkValue;
    }

    /**
     * A later add for the same link overwrites the earlier value.
     */
    public void add(HardLink hardLink, HardLinkValue hardLinkValue) {
        registry.put(hardLink, hardLinkValue);
    }
}
