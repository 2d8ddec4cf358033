package com.jalvelio.common.vss;

import com.jalvelio.common.meta.MetaDataItemsSource;
import com.jalvelio.common.meta.MetaInput;
import com.jalvelio.vss.VssComponentIssueResolver;
import com.jalvelio.vss.VssComponentMessageResolver;
import com.jalvelio.vss.VssOfflineEntityDetector;
import com.jalvelio.vss.VssSelectionModelCheck;
import com.jalvelio.vss.scan.VssComponentCheckFactory;

import java.io.IOException;
import java.util.Optional;

/**
 * The state of a VSS feature for one backup: it reads the feature model of the last backup, takes
 * the live writer model, learns how each component ended, and then yields the model to store with
 * the backup.
 */
public interface VssBackupService extends VssSizeService, VssComponentsCompletedHandler {

    /**
     * @param lastBackupInput meta data of the last backup, if there is one
     * @throws IOException if the last backup's model could not be read
     */
    void initializeLastBackup(Optional<MetaInput> lastBackupInput) throws IOException;

    /**
     * @return the meta data items to store with the backup; produced when asked for.
     */
    MetaDataItemsSource getMetaItems();

    /**
     * @return the check of the user's file selection against the feature.
     */
    VssSelectionModelCheck getVssSelectionModelCheck();

    /**
     * @return the factory of the per-component checks of the run.
     */
    VssComponentCheckFactory getVssComponentCheckFactory();

    /**
     * @return the detector of offline entities, where the feature has offline entities.
     */
    Optional<VssOfflineEntityDetector> offlineForBackup();

    /**
     * @return the message for a component added to the backup.
     */
    Optional<VssComponentMessageResolver> backupAdded();

    /**
     * @return the message for a component backed up successfully.
     */
    Optional<VssComponentMessageResolver> backupSuccess();

    /**
     * @return the issue for a component that failed.
     */
    Optional<VssComponentIssueResolver> backupFailed();
}
