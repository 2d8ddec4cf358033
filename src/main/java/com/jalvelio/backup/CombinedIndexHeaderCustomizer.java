/*
 * Merges several header customizers: their keys are united without duplicates, and their data maps
 * are folded into one, starting from an empty map.
 */
package com.jalvelio.backup;

import com.jalvelio.common.IndexHeaderCustomizer;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.indexio.ExtraKeyInfo;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.util.Set;

class CombinedIndexHeaderCustomizer implements IndexHeaderCustomizer {

    private final ImmutableList<IndexHeaderCustomizer> customizers;

    public CombinedIndexHeaderCustomizer(ImmutableList<IndexHeaderCustomizer> customizers) {
        Preconditions.checkNotNull(customizers, "customizers");
        this.customizers = customizers;
    }

    @Override
    public ImmutableList<ExtraKeyInfo> getKeys() {
        // A hash set drops duplicate keys, so the returned list follows the set's iteration order,
        // not the customizers' order.
        Set<ExtraKeyInfo> keys = Sets.newHashSet();
        for (IndexHeaderCustomizer customizer : customizers) {
            keys.addAll(customizer.getKeys());
        }
        return ImmutableList.copyOf(keys);
    }

    @Override
    public ExtraMap getData() {
        ExtraMap map = ExtraMap.empty();
        for (IndexHeaderCustomizer customizer : customizers) {
            // The result of putAll is assigned back, since the folded map is the returned value
            // and not the receiver.
            map = map.putAll(customizer.getData());
        }
        return map;
    }
}
