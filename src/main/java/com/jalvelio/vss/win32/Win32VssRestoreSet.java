/*
 * Tracks one restore between PreRestore and PostRestore. While files are copied, callers record
 * per-component statuses in a map, and done() or abort() then hands them to VSS in one pass over
 * the included components. Two flags order the calls: started is set only when PreRestore
 * succeeded, and finished makes the closing step run at most once and makes later status updates
 * be ignored. An abort before a successful start ends the set without any VSS call.
 */
package com.jalvelio.vss.win32;

import com.jalvelio.common.CalculationExecutionException;
import com.jalvelio.common.CancellationSource;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.vss.VssRestoreSet;
import com.jalvelio.vss.VssWriterComponentId;
import com.jalvelio.vsstypes.VssException;
import com.jalvelio.vsstypes.VssFileRestoreStatus;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.sun.jna.platform.win32.W32Errors;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The restore transaction of the selected components on backup components initialized for restore:
 * start() runs PreRestore, the files are then restored, and done() reports each component's file
 * restore status and runs PostRestore. On abort every component without a status is marked failed.
 */
class Win32VssRestoreSet implements VssRestoreSet {

    private static final Logger LOGGER = LoggerFactory.getLogger(Win32VssRestoreSet.class);

    private final StringResource strRes;
    private final VssBackupComponents components;
    private final ImmutableList<VssWriterComponentId> includedComponents;
    /**
     * Statuses set by the caller, keyed by component; an included component missing here gets the
     * default that finish() is given.
     */
    private final Map<VssWriterComponentId, VssFileRestoreStatus> statuses = Maps.newLinkedHashMap();
    /**
     * True only after PreRestore returned without error; abort() uses it to decide whether
     * statuses and PostRestore must be sent.
     */
    private boolean started;
    /**
     * Set by the first finish() or by an abort before start; from then on finish() returns at once
     * and setFileRestoreStatus drops its input.
     */
    private boolean finished;

    Win32VssRestoreSet(StringResource strRes, VssBackupComponents components,
            ImmutableList<VssWriterComponentId> includedComponents) {
        this.strRes = strRes;
        this.components = components;
        this.includedComponents = includedComponents;
    }

    @Override
    public void setFileRestoreStatus(VssWriterComponentId componentId, VssFileRestoreStatus fileRestoreStatus) {
        // Statuses have already been reported once the set is finished, so a late value is logged
        // and not stored.
        if (finished) {
            LOGGER.warn("Restore status {} of {} set after the restore finished; ignored", fileRestoreStatus, componentId);
            return;
        }
        // A second call for the same component replaces the earlier status.
        statuses.put(componentId, fileRestoreStatus);
    }

    @Override
    public Iterable<VssWriterComponentId> getExplicitlyIncludedComponents() {
        return includedComponents;
    }

    @Override
    public void start(CancellationToken cancellationToken) throws CalculationExecutionException {
        try {
            // A VssException from PreRestore is rethrown as the checked
            // CalculationExecutionException below, leaving started false.
            Win32VssClient.runAsync(strRes, "IVssBackupComponents::PreRestore", components::preRestore);
            // Set only after PreRestore succeeded, so a later abort() skips SetFileRestoreStatus
            // and PostRestore if PreRestore failed.
            started = true;
        }
        catch (VssException ex) {
            throw new CalculationExecutionException(ex.getMessage(), ex);
        }
    }

    /**
     * Components without a status count as fully restored.
     */
    @Override
    public void done(CancellationToken cancellationToken) {
        finish(VssFileRestoreStatus.VSS_RS_ALL);
    }

    @Override
    public void abort(CancellationSource abortSource) {
        LOGGER.info("Aborting restore ({})", abortSource);
        // With a started set, components without an explicit status are reported as failed: of
        // three components where only A was set to VSS_RS_ALL, the other two go out as
        // VSS_RS_FAILED.
        if (started) {
            finish(VssFileRestoreStatus.VSS_RS_FAILED);
        }
        else {
            // Marks the set finished so a later done() makes no VSS call.
            finished = true;
        }
    }

    private void finish(VssFileRestoreStatus defaultStatus) {
        if (finished) {
            return;
        }
        // Set before the calls below, so even if one of them throws, a following abort() or done()
        // does nothing.
        finished = true;
        for (VssWriterComponentId component : includedComponents) {
            // An explicit status wins over the default: done() with A set to VSS_RS_NONE and B
            // unset reports A as VSS_RS_NONE and B as VSS_RS_ALL.
            VssFileRestoreStatus status = statuses.getOrDefault(component, defaultStatus);
            // The writer is passed by class id only, and a component without a logical path passes
            // null.
            int hr = components.setFileRestoreStatus(component.getWriterId().getClassId(), component.getType(),
                    component.getLogicalPath().orElse(null), component.getName(), status);
            // The first failing HRESULT throws, so the remaining components get no status and
            // PostRestore is not run.
            if (W32Errors.FAILED(hr)) {
                throw VssErrors.resolveVSS(strRes, "IVssBackupComponents::SetFileRestoreStatus", hr);
            }
        }
        // Reached only after every included component was given its status.
        Win32VssClient.runAsync(strRes, "IVssBackupComponents::PostRestore", components::postRestore);
    }
}
