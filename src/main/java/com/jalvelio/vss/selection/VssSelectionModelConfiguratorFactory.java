/*
 * Creates the VSS-to-file selection converter for a writer selection, an optimization set and a
 * backup type. The constant factory ignores all three arguments and returns the same converter on
 * every call.
 */
package com.jalvelio.vss.selection;

import com.jalvelio.selection.SelectionModel;
import com.jalvelio.vss.VssFileSpecBackupType;

public interface VssSelectionModelConfiguratorFactory {
    VssSelectionToFileSelection create(SelectionModel vssWriterSelectionModel,
                                               SelectionModel vssDisabledUnchangedOptimizationSet,
                                               VssFileSpecBackupType backupType);

    static VssSelectionModelConfiguratorFactory constant(VssSelectionToFileSelection converter) {
        return (vssWriterSelectionModel, vssDisabledUnchangedOptimizationSet, backupType) -> converter;
    }
}
