package com.jalvelio.volsnap;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.feature.Feature;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.settings.SettingStore;
import com.talrotro.volsnap.SnapshotSet;

/**
 * The public interface for features that need information from the current snapshot set in order to work. Classes
 * implementing this can process the snapshot set accordingly.
 * 
 * <p>
 * Implementations are collected by the {@link VolumeSnapshotDecoratorServiceRegistry}.
 * 
 * @param <SNAPSHOT_SET>
 */
public interface VolumeSnapshotDecoratorService<SNAPSHOT_SET extends SnapshotSet> extends Feature {

    /**
     * Returns whether this service is ready to execute or not. If not ready, then the issuesHandler should have already
     * received feedback about the status.
     * 
     * @param sr
     *            for retrieving properly translated strings.
     * @param ss
     *            for reading settings.
     * @param handler
     *            for reporting warnings and errors regarding the ready clause.
     * @return true if the service is ready to execute.
     */
    boolean isReady(StringResource sr, SettingStore ss, IssueHandler handler);

    /**
     * Runs, as needed, the service, and modifies, as appropriate, the given {@link SnapshotSet}, but broadly this will be
     * implementation specific.
     * 
     * <p>
     * This can modify the {@link SnapshotSet} in-place and return it (so the same object) or create a new one. Callers of this
     * method should consider the original object to have been modified.
     * 
     * @param issueHandler
     *            for reporting issues.
     * @param cancellationToken
     *            for knowing when to stop.
     * @param originalSet
     *            the {@link SnapshotSet} to process.
     */
    SNAPSHOT_SET forSnapshotSet(IssueHandler issueHandler, CancellationToken cancellationToken, SNAPSHOT_SET originalSet);

}
