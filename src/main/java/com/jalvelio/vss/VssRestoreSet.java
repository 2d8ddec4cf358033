package com.jalvelio.vss;

import com.jalvelio.vsstypes.VssFileRestoreStatus;
import com.talrotro.volsnap.SnapshotSet;

/**
 * Container for restore transaction. For each non-boot VSS writer there can be only one {@link VssRestoreSet} for each 
 * volume. This object should only be passed to exactly one {@link VssRestoreObject}.
 * <p>This object can have {@link SnapshotSet#setFailureReason(Exception) exception} set in case of failure if there 
 * are some affected components. Then exception is associated with all components. The restore transaction is 
 * marked as failed if at least of one associated component is marked as failed 
 * by {@link #setFileRestoreStatus(VssWriterComponentId, VssFileRestoreStatus)} method.
 *
 * This object must be closed before passing in restore transaction or exception being thrown to identify that all 
 * components has been added.
 */
public interface VssRestoreSet extends SnapshotSet {

    /**
     * Set status of file restore for specified writer and component. Must not be called after {@link #close()} 
     * otherwise may be ignored.
     * @param componentId the component status relates to
     * @param fileRestoreStatus final status of the file restore
     * */
    void setFileRestoreStatus(VssWriterComponentId componentId, VssFileRestoreStatus fileRestoreStatus);

    /**
     * Retrieve an iterator over all included components in volume snapshot. Should never return null.
     * */
    Iterable<VssWriterComponentId> getExplicitlyIncludedComponents();

}
