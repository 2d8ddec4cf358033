/*
 * Works on existing snapshots identified by UUID, through a facade built by a Factory that
 * receives an issue handler. The NA factory yields a facade that removes nothing and reports no
 * snapshot as existing.
 */
package com.jalvelio.vss;

import com.jalvelio.common.issue.IssueHandler;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

public interface SnapshotServicesFacade {
    List<UUID> removeSnapshots(List<UUID> ids);
    boolean snapshotExists(UUID id);

    interface Factory {
        SnapshotServicesFacade createSnapshotServices(IssueHandler issueHandler);

        Factory NA = new Factory() {
            @Override
            public SnapshotServicesFacade createSnapshotServices(IssueHandler issueHandler) {
                // Each call builds a new no-op facade. removeSnapshots returns an empty list
                // whatever ids are given, and snapshotExists is false for any id.
                return new SnapshotServicesFacade() {

                    @Override
                    public List<UUID> removeSnapshots(List<UUID> ids) {
                        return Collections.emptyList();
                    }

                    @Override
                    public boolean snapshotExists(UUID id) {
                        return false;
                    }
                };
            }
        };
    }
}
