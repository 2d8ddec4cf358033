package com.jalvelio.restore;

import com.jalvelio.MountPointCalculation;

/**
 * Base of the restore calculations run per mount point inclusion root; the accumulator is the
 * restore accumulator of that mount point.
 */
public abstract class AbstractMountPointInclusionRootRestoreCalculation implements MountPointCalculation<RestoreProgress, RestoreResult> {

    @Override
    public abstract RestoreAccumulator getAccumulator();

    @Override
    public String toString() {
        // Logs and messages show the calculation by its name.
        return getName();
    }
}
