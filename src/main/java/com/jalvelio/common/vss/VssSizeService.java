package com.jalvelio.common.vss;

import com.jalvelio.common.FileRedirectTracker;
import com.jalvelio.common.file.FeatureFileSelections;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.scan.Volume;
import com.jalvelio.vss.model.VssTreeModel;

import java.io.IOException;
import java.util.Set;
import java.util.UUID;

/**
 * The state of a VSS feature for one size calculation.
 */
public interface VssSizeService extends VssServiceSnap {

    /**
     * @return whether the feature has anything selected.
     */
    boolean hasSelection();

    /**
     * @return the class ids of the writers whose components are selected.
     */
    Set<UUID> getSelectedWriterClassIds();

    /**
     * @return the class ids of all writers the feature handles.
     */
    Set<UUID> getAllWriterClassIds();

    /**
     * Prepares the run before the VSS session starts.
     *
     * @throws IOException if the feature's state could not be read
     */
    void initialise() throws IOException;

    /**
     * @param volumes             the volumes of the run
     * @param liveModel           the live VSS writer model
     * @param fileRedirectTracker where files were moved to for the run
     * @return the files the feature adds to the selection.
     */
    FeatureFileSelections getFeatureFileSelections(Iterable<Volume> volumes, VssTreeModel liveModel,
                                                   FileRedirectTracker fileRedirectTracker);

    /**
     * Each of these three flags tells whether the feature takes part in checks of the kind its
     * name states.
     */
    boolean fsrChecks();

    boolean backupChecks();

    boolean restoreChecks();

    /**
     * @return whether the bootable system state must be included in the VSS session.
     */
    boolean enableBackupBootableSystemState();

    /**
     * @param issueHandler takes the issues found while building the editors
     * @return the writer selections of the feature.
     */
    VssWriterEditors getVssWriterEditors(IssueHandler issueHandler);

    /**
     * Takes in the live VSS writer model of the run.
     *
     * @param vssTreeModel the live writer model
     */
    void update(VssTreeModel vssTreeModel);

    /**
     * @return whether the feature can be analysed (it has a selection to analyse).
     */
    boolean isSupportedForAnalysis();
}
