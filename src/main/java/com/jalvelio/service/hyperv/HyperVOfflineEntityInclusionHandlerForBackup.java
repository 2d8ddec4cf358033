/*
 * Fills a caller-supplied map, keyed by VSS tree path, with the selection model a backup should
 * use for each offline host component or virtual machine. If the retention policy removes an
 * entity, it gets an empty model. Otherwise the selection from its last online backup in the
 * previous backup model is reused, or an empty model if there is none. offlineWriter sends each
 * path through a visitor to the method for its kind.
 */
package com.jalvelio.service.hyperv;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.selection.InclusionModel;
import com.jalvelio.selection.basic.BasicSelectionModel;

import java.util.Map;
import java.util.Optional;

class HyperVOfflineEntityInclusionHandlerForBackup implements HyperVOfflineEntityHandler {

    private final HyperVOfflineRetentionPolicy retentionPolicy;
    private final Optional<HyperVModel> lastBackupModel;
    /**
     * Shared with the caller and filled in place; a second entry for the same VSS path replaces
     * the first, so the last call per entity wins.
     */
    private final Map<TreePath, InclusionModel> offlineModels;

    HyperVOfflineEntityInclusionHandlerForBackup(HyperVOfflineRetentionPolicy retentionPolicy, Optional<HyperVModel> lastBackupModel, Map<TreePath, InclusionModel> offlineModels) {
        this.retentionPolicy = retentionPolicy;
        this.lastBackupModel = lastBackupModel;
        this.offlineModels = offlineModels;
    }

    @Override
    public void offlineWriter(Iterable<HyperVComponentPath> paths) {
        for(HyperVComponentPath path : paths) {
            // The router turns each path's accept call into offlineHostComponent or
            // offlineVirtualMachine, so paths of both kinds can be mixed in one iterable.
            path.accept(new HyperVComponentPathRouter());
        }
    }

    @Override
    public void offlineHostComponent(HyperVHostComponentPath path) {
        // The policy is asked before any lookup; with a tracking policy this call also records the
        // path, so it must run once per call and not be repeated.
        if(retentionPolicy.remove(path)) {
            offlineModels.put(path.getVssPath(), BasicSelectionModel.EMPTY);
            return;
        }

        Optional<HyperVHostComponent.OnlineState> backupSelection = findBackupSelectionForPath(path);
        if(backupSelection.isPresent()) {
            offlineModels.put(path.getVssPath(), backupSelection.get().getSelectionModel());
        }
        else {
            offlineModels.put(path.getVssPath(), BasicSelectionModel.EMPTY);
        }
    }

    @Override
    public void offlineVirtualMachine(HyperVVirtualMachinePath path) {
        if(retentionPolicy.remove(path)) {
            offlineModels.put(path.getVssPath(), BasicSelectionModel.EMPTY);
            return;
        }

        Optional<HyperVVirtualMachine.OnlineState> backupSelection = findBackupSelectionForPath(path);
        if(backupSelection.isPresent()) {
            offlineModels.put(path.getVssPath(), backupSelection.get().getSelectionModel());
        }
        else {
            offlineModels.put(path.getVssPath(), BasicSelectionModel.EMPTY);
        }
    }

    /**
     * Yields empty in three cases: there is no previous backup model, the component is not found
     * in it, or the component has no last online backup.
     */
    private Optional<HyperVHostComponent.OnlineState> findBackupSelectionForPath(HyperVHostComponentPath componentPath) {
        if(!lastBackupModel.isPresent()) {
            return Optional.empty();
        }
        Optional<HyperVHostComponent> component = lastBackupModel.get().findForPath(componentPath);
        return component.isPresent() ? component.get().getLastOnlineBackup() : Optional.empty();
    }

    private Optional<HyperVVirtualMachine.OnlineState> findBackupSelectionForPath(HyperVVirtualMachinePath componentPath) {
        if(!lastBackupModel.isPresent()) {
            return Optional.empty();
        }
        Optional<HyperVVirtualMachine> component = lastBackupModel.get().findForPath(componentPath);
        return component.isPresent() ? component.get().getLastOnlineBackup() : Optional.empty();
    }

    private class HyperVComponentPathRouter implements HyperVComponentPathVisitor {

        @Override
        public void visit(HyperVHostComponentPath path) {
            offlineHostComponent(path);
        }

        @Override
        public void visit(HyperVVirtualMachinePath path) {
            offlineVirtualMachine(path);
        }
    }
}
