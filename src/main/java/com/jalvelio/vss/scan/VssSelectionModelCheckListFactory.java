package com.jalvelio.vss.scan;

import com.jalvelio.vss.VssSelectionModelCheck;

import java.util.Collections;
import java.util.List;

/**
 * Creates the selection model checks to run.
 */
public interface VssSelectionModelCheckListFactory {
    List<VssSelectionModelCheck> createCheckList();

    /**
     * A factory which always returns an empty check list.
     *
     * @return An empty {@link VssSelectionModelCheckListFactory}.
     */
    static VssSelectionModelCheckListFactory empty() {
        // Creates a new empty immutable list on each call.
        return () -> Collections.emptyList();
    }
}
