/*
 * Index footer that holds only an extra map of values.
 */
package com.jalvelio.indexio;

import com.jalvelio.common.extra.ExtraMap;

public class IndexFooter {
    private final ExtraMap extra;

    public IndexFooter(ExtraMap extra) {
        this.extra = extra;
    }

    public ExtraMap getExtra() {
        return extra;
    }
}
