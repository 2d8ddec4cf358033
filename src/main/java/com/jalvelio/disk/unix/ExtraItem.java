/*
 * Pairs one extra-data key with its value, as returned by the directory and item meta readers and
 * then put into an ExtraMap.
 */
package com.jalvelio.disk.unix;

import com.jalvelio.common.extra.ExtraData;

public class ExtraItem {
    public final String key;
    public final ExtraData value;

    public ExtraItem(String key, ExtraData value) {
        this.key = key;
        this.value = value;
    }
}
