/*
 * Fluent builder where addVolume returns a builder for chaining and build produces a backup
 * snapshot set.
 */
package com.talrotro.volsnap.spi;

import com.jalvelio.common.CalculationExecutionException;
import com.jalvelio.scan.Volume;
import com.talrotro.volsnap.snapshot.BackupSnapshotSet;

public interface BackupSnapshotSetBuilder {
    BackupSnapshotSetBuilder addVolume(Volume volume);

    BackupSnapshotSet build() throws CalculationExecutionException;
}
