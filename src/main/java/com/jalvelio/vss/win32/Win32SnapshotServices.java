/*
 * Removes shadow copy sets and checks whether one still exists, with every call going through
 * withComponents. That helper opens a VssApi on the calling thread, initializes COM and its
 * security, and creates a backup components object. It initializes that object for backup and sets
 * its context before handing it to the call. Afterwards the object is released and COM is
 * uninitialized, even when the call throws.
 */
package com.jalvelio.vss.win32;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.vss.SnapshotServicesFacade;
import com.google.common.collect.Lists;
import com.sun.jna.platform.win32.W32Errors;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The persistent shadow copies that change block tracking keeps between backups, reached on a
 * backup components object of their own for each call, in every snapshot context.
 */
public class Win32SnapshotServices implements SnapshotServicesFacade {

    private static final Logger LOGGER = LoggerFactory.getLogger(Win32SnapshotServices.class);

    private final StringResource strRes;
    private final IssueHandler issueHandler;
    private final Win32VssApiService apiService = new Win32VssApiService();

    public Win32SnapshotServices(StringResource strRes, IssueHandler issueHandler) {
        this.strRes = strRes;
        this.issueHandler = issueHandler;
    }

    /**
     * Deletes each snapshot set; one that is already gone counts as removed, one that VSS fails to
     * delete is reported and left out of the result.
     *
     * @return the ids of the sets removed
     */
    @Override
    public List<UUID> removeSnapshots(List<UUID> ids) {
        return withComponents(components -> {
            List<UUID> removed = Lists.newArrayList();
            for (UUID id : ids) {
                AtomicInteger deleted = new AtomicInteger();
                AtomicReference<UUID> notDeleted = new AtomicReference<>();
                int hr = components.deleteSnapshots(id, VssObjectType.VSS_OBJECT_SNAPSHOT_SET, true, deleted, notDeleted);
                // An id VSS no longer knows counts as removed. For example, with three ids where
                // one was deleted earlier and the other two delete now, all three are returned.
                if (W32Errors.SUCCEEDED(hr) || hr == VssErrors.VSS_E_OBJECT_NOT_FOUND) {
                    removed.add(id);
                } else {
                    // A failure is logged as a warning through the issue handler, and the loop
                    // goes on with the next id instead of throwing.
                    Issue.warning("0.0x.1.2", "IVssBackupComponents::DeleteSnapshots", Integer.toHexString(hr),
                            VssErrors.reason(strRes, hr)).log(issueHandler, strRes, LOGGER);
                }
            }
            return removed;
        });
    }

    @Override
    public boolean snapshotExists(UUID id) {
        return withComponents(components -> {
            AtomicReference<VssSnapshotProperties> properties = new AtomicReference<>();
            int hr = components.getSnapshotProperties(id, properties);
            // Not found is the only code turned into false; check throws on any other failure, so
            // a VSS error is not mistaken for a missing set.
            if (hr == VssErrors.VSS_E_OBJECT_NOT_FOUND) {
                return false;
            }
            Win32VssClient.check(strRes, "IVssBackupComponents::GetSnapshotProperties", hr);
            // Only the existence matters, so the properties object is closed straight away.
            properties.get().close();
            return true;
        });
    }

    private <T> T withComponents(Function<VssBackupComponents, T> call) {
        try (VssApi api = apiService.newApi()) {
            int hr = api.initialize();
            if (W32Errors.FAILED(hr)) {
                // initialize already turns RPC_E_TOO_LATE into S_OK, so only real failures of
                // CoInitialize or CoInitializeSecurity get here.
                throw VssErrors.resolveCOM(strRes, "CoInitializeSecurity", hr);
            }
            VssBackupComponents components = api.createBackupComponents(strRes,
                    VssBackupComponents.DEFAULT_VSS_TIMEOUT_IN_MILLIS);
            try {
                Win32VssClient.check(strRes, "IVssBackupComponents::InitializeForBackup", components.initializeForBackup());
                // SetContext comes after InitializeForBackup, and ALL makes snapshots of every
                // context visible to the delete and property calls.
                Win32VssClient.check(strRes, "IVssBackupComponents::SetContext", components.setContext(VssSnapshotContext.ALL));
                return call.apply(components);
            } finally {
                // Released in finally so that a throwing call still frees the object before
                // try-with-resources closes the api on this thread.
                components.release();
            }
        }
    }
}
