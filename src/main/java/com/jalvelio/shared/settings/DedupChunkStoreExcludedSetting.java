/*
 * Declares the "dedup.chunkstore.excluded" boolean setting as a Spring component whose default is
 * true, handed to BooleanSetting with the key.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.BooleanSetting;

import org.springframework.stereotype.Component;

@Component
public class DedupChunkStoreExcludedSetting extends BooleanSetting {

    public static final String KEY = "dedup.chunkstore.excluded";
    public static final boolean DEFAULT = true;

    public DedupChunkStoreExcludedSetting() {
        super(KEY, DEFAULT);
    }
}
