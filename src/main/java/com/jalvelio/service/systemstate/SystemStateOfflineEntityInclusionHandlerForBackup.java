/*
 * Builds the per-path selection map a backup uses for offline writers and components, writing each
 * decision into the shared offlineModels map under the component's toVssPath() key. The retention
 * policy is asked first. If it removes the path, the path maps to BasicSelectionModel.EMPTY.
 * Otherwise the last backup's online selection model for that component is reused, or EMPTY is
 * stored when the last backup has no such selection. A later call for the same path overwrites the
 * earlier entry.
 */
package com.jalvelio.service.systemstate;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.selection.InclusionModel;
import com.jalvelio.selection.basic.BasicSelectionModel;

import java.util.Map;
import java.util.Optional;

class SystemStateOfflineEntityInclusionHandlerForBackup implements SystemStateOfflineEntityHandler {

    private final SystemStateOfflineRetentionPolicy retentionPolicy;
    private final Optional<SystemStateModel> lastBackupModel;
    private final Map<TreePath, InclusionModel> offlineModels;

    SystemStateOfflineEntityInclusionHandlerForBackup(SystemStateOfflineRetentionPolicy retentionPolicy, Optional<SystemStateModel> lastBackupModel, Map<TreePath, InclusionModel> offlineModels) {
        this.retentionPolicy = retentionPolicy;
        this.lastBackupModel = lastBackupModel;
        this.offlineModels = offlineModels;
    }

    @Override
    public void offlineWriter(WriterPath writerPath, Iterable<ComponentPath> componentPaths) {
        // When the policy removes the whole writer, every listed component is emptied without
        // consulting the last backup, and the policy is never asked about the single components.
        if (retentionPolicy.remove(writerPath)) {
            for (ComponentPath componentPath : componentPaths) {
                removed(componentPath);
            }
            return;
        }

        // A kept writer's components are judged only by the last backup, not by the
        // component-level policy.
        for (ComponentPath path : componentPaths) {
            keepIfPresentInLastBackup(path);
        }
    }

    @Override
    public void offlineComponent(ComponentPath componentPath) {
        if (retentionPolicy.remove(componentPath)) {
            removed(componentPath);
            return;
        }
        keepIfPresentInLastBackup(componentPath);
    }

    /**
     * A component stays selected only if the last backup recorded an online selection for it;
     * anything else counts as removed.
     */
    private void keepIfPresentInLastBackup(ComponentPath componentPath) {
        Optional<Component.OnlineState> backupSelection = findComponentBackupSelectionForPath(componentPath);
        if (backupSelection.isPresent()) {
            kept(componentPath, backupSelection.get().getSelectionModel());
        } else {
            removed(componentPath);
        }
    }

    /**
     * The put goes through a raw Map, so the BasicSelectionModel value is not checked against the
     * declared InclusionModel value type at compile time.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void kept(ComponentPath componentPath, BasicSelectionModel selectionModel) {
        ((Map) offlineModels).put(componentPath.toVssPath(), selectionModel);
    }

    private void removed(ComponentPath componentPath) {
        offlineModels.put(componentPath.toVssPath(), BasicSelectionModel.EMPTY);
    }

    /**
     * Returns empty in three cases: there is no last backup model, it has no component at this
     * path, or that component has no last online backup.
     */
    private Optional<Component.OnlineState> findComponentBackupSelectionForPath(ComponentPath componentPath) {
        if (!lastBackupModel.isPresent()) {
            return Optional.empty();
        }
        Optional<Component> component = lastBackupModel.get().findForPath(componentPath);
        return component.isPresent() ? component.get().getLastOnlineBackup() : Optional.empty();
    }

}
