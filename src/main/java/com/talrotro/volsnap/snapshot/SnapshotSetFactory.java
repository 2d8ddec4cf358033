/*
 * Builds one backup snapshot set from a list of volumes and a purpose string, or throws
 * CalculationExecutionException.
 */
package com.talrotro.volsnap.snapshot;

import com.jalvelio.common.CalculationExecutionException;
import com.jalvelio.scan.Volume;

import java.util.List;

public interface SnapshotSetFactory {
    BackupSnapshotSet create(List<Volume> volumes, String purposeExtra) throws CalculationExecutionException;
}
