/*
 * Predicate over VolumeInformation. disabled never matches, and chain matches when any filter
 * does, stopping at the first match.
 */
package com.jalvelio.disk.win32;

import java.util.Arrays;

public interface VolumeFilter {

    static VolumeFilter disabled() {
        return volume -> false;
    }

    static VolumeFilter chain(final VolumeFilter... filters) {
        return volume -> Arrays.stream(filters).anyMatch(f -> f.filter(volume));
    }

    boolean filter(VolumeInformation information);

}
