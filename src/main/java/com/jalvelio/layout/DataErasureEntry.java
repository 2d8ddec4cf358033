package com.jalvelio.layout;

import com.jalvelio.common.RangeList;
import com.google.common.base.Preconditions;

import java.util.UUID;

/**
 * One data erasure of a mount: its id and the ranges of item ids it erased.
 */
public class DataErasureEntry {
    private final UUID erasureId;
    private final RangeList rangeList;

    /**
     * Both parts are required, so a null fails here rather than on first use. The range list is
     * kept as given.
     */
    public DataErasureEntry(UUID erasureId, RangeList rangeList) {
        this.erasureId = Preconditions.checkNotNull(erasureId, "erasureId");
        this.rangeList = Preconditions.checkNotNull(rangeList, "rangeList");
    }

    public UUID getErasureId() {
        return erasureId;
    }

    public RangeList getRangeList() {
        return rangeList;
    }
}
