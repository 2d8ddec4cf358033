/*
 * Declares paired access to selection models and selectable-feature services, one pair for local
 * backup sets and one for network backup sets.
 */
package com.jalvelio.service.backupset;

import com.jalvelio.common.feature.SelectableFeatureService;
import com.jalvelio.selection.basic.BasicSelectionModel;

public interface BackupSetService
{
    BasicSelectionModel getLocalSelectionModel(boolean requireSelection);

    SelectableFeatureService getLocalSelectableFeatureService();

    BasicSelectionModel getNetworkSelectionModel(boolean requireSelection);

    SelectableFeatureService getNetworkSelectableFeatureService();
}
