/*
 * Turns a backup's Hyper-V data into the GUI tree root, keeping only the parts that the backup's
 * own selection marks as fully included. It also answers whether the user picked anything
 * restorable. getBackupModel builds a fresh selection editor and state model, filters servers,
 * hosts and virtual machines, and keeps the editor in a field. getSelectionModel and
 * anyRestorableComponentsSelected build from that field, so getBackupModel must be called first,
 * and each new call discards the earlier selection. At most one server may remain after filtering.
 */
package com.jalvelio.ui.hyperv;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.dto.hyperv.HyperVHostComponent;
import com.jalvelio.dto.hyperv.HyperVServer;
import com.jalvelio.dto.hyperv.HyperVTransferModel;
import com.jalvelio.dto.hyperv.HyperVVirtualMachine;
import com.jalvelio.dto.tasks.BackupInfo;
import com.jalvelio.dto.web.BackupInfoExtended;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.SelectionNode;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.ui.model.IncludeAllStrategy;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A service to produce the {@link HyperVUiRoot} from the
 * backup model.
 */
@Component
public class HyperVUiRestoreService {

  private final TreePathFactory treePathFactory;
  private final HyperVUiModelIO modelIO;
  private final HyperVUiImages hypervUiImages;
  private final HyperVTreePathUtil treePathUtil;
  /**
   * Replaced by each getBackupModel call and null until the first one.
   */
  private BasicLayeredSelectionModelEditor editor;

  @Autowired
  HyperVUiRestoreService(
      TreePathFactory treePathFactory,
      HyperVUiModelIO modelIO,
      HyperVUiImages hypervUiImages,
      HyperVTreePathUtil treePathUtil) {
    this.treePathFactory = treePathFactory;
    this.modelIO = modelIO;
    this.hypervUiImages = hypervUiImages;
    this.treePathUtil = treePathUtil;
  }

  public HyperVUiRoot getBackupModel(
      BackupInfo backupInfo,
      BackupInfoExtended dataModel) {
    TreePath emptyPath = this.treePathFactory.create();
    BasicLayeredSelectionModelEditor editor = new BasicLayeredSelectionModelEditor();
    // The state model starts from the empty root path, uses the clear-only include-all strategy
    // and edits through the new editor.
    HyperVUiSelectionStateModel stateModel =
        new HyperVUiSelectionStateModel(emptyPath, IncludeAllStrategy.clearOnlyStrategy);
    stateModel.setEditor(editor);
    Optional<HyperVUiServer> server =
        getHyperVUiServer(stateModel, dataModel, backupInfo.isReadOnly());
    // Stored only after the server is built, so an exception while filtering leaves the earlier
    // editor in place.
    this.editor = editor;
    return new HyperVUiRoot(stateModel, hypervUiImages, server, backupInfo.isReadOnly());
  }

  private Optional<HyperVUiServer> getHyperVUiServer(
      HyperVUiSelectionStateModel stateModel,
      BackupInfoExtended dataModel,
      boolean readOnly) {
    // A backup without Hyper-V data gives a root with no server, and the root reports itself as a
    // leaf.
    if (!dataModel.getHyperV().isPresent()) {
      return Optional.empty();
    }
    HyperVTransferModel transferModel = dataModel.getHyperV().get();

    Iterable<HyperVServer> servers = transferModel.getServers();
    BasicSelectionModel restorableSelection = modelIO.getBasicSelectionModel(transferModel);

    List<HyperVUiServer> restorableServers = modelIO.loadSortedServers(
        stateModel, getRestorableServers(servers, restorableSelection), readOnly);
    // Throws IllegalStateException when two or more servers survive filtering. With zero or one
    // server, findAny yields that server or empty.
    Preconditions.checkState(restorableServers.size() <= 1, "multiple hyper-v servers unsupported");
    return restorableServers.stream().findAny();
  }

  private List<HyperVServer> getRestorableServers(
      Iterable<HyperVServer> servers,
      BasicSelectionModel restorableSelection) {
    List<HyperVServer> result = Lists.newArrayList();
    for (HyperVServer server : servers) {
      Optional<HyperVHostComponent> hostComponent =
          server.getHostComponent().flatMap(h -> getRestorableHostComponent(
              server, h, restorableSelection));
      List<HyperVVirtualMachine> virtualMachines = getRestorableVirtualMachines(
          server, server.getVirtualMachines(), restorableSelection);
      // A server is kept when its host or at least one VM is restorable. It is rebuilt with only
      // those parts, plus its original name and error. Example: host No, VM A Yes and VM B No
      // gives a server with no host and only A.
      if (hostComponent.isPresent() || !virtualMachines.isEmpty()) {
        result.add(new HyperVServer(
            server.getName(),
            hostComponent,
            virtualMachines,
            server.getError()));
      }
    }
    return result;
  }

  private Optional<HyperVHostComponent> getRestorableHostComponent(
      HyperVServer server,
      HyperVHostComponent hostComponent,
      BasicSelectionModel restorableSelection) {
    TreePath path = treePathUtil.getHyperVHostPath(server.getName());
    // Only Yes keeps the host and No drops it. Any other result, such as Maybe for a partial
    // selection, throws UnsupportedOperationException and aborts getBackupModel.
    switch (restorableSelection.isIncluded(new SelectionNode(path))) {
      case Yes:
        return Optional.of(hostComponent);
      case No:
        return Optional.empty();
      default:
        throw new UnsupportedOperationException(
            "table restore for hyper-v host component not supported");
    }
  }

  private List<HyperVVirtualMachine> getRestorableVirtualMachines(
      HyperVServer server,
      Iterable<HyperVVirtualMachine> virtualMachines,
      BasicSelectionModel restorableSelection) {
    List<HyperVVirtualMachine> result = Lists.newArrayList();
    for (HyperVVirtualMachine vm : virtualMachines) {
      TreePath path = treePathUtil.getHyperVVirtualMachinePath(server.getName(), vm.getId());
      // Yes keeps the VM and Maybe throws. No and any other result skip the VM, unlike the host
      // check, which accepts only Yes and No.
      switch (restorableSelection.isIncluded(new SelectionNode(path))) {
        case Yes:
          result.add(vm);
          break;
        case Maybe:
          throw new UnsupportedOperationException(
              "table restore for hyper-v virtual machine not supported");
        default:
          //do nothing
      }
    }
    return result;
  }

  /**
   * Builds the selection once, then checks the host before the VMs and returns on the first match.
   * Returns false when nothing qualifies, including for a server with no host and no VMs.
   */
  boolean anyRestorableComponentsSelected(HyperVUiServer server) {
    BasicSelectionModel selectionModel = getSelectionModel();
    if (isHostRestorableAndSelected(selectionModel, server.getHost())) {
      return true;
    }
    for (HyperVUiVirtualMachine vm : server.getVirtualMachines()) {
      if (isVmRestorableAndSelected(selectionModel, vm)) {
        return true;
      }
    }
    return false;
  }

  private boolean isHostRestorableAndSelected(
      BasicSelectionModel selectionModel,
      Optional<HyperVUiHost> hostOptional) {
    if (!hostOptional.isPresent()) {
      return false;
    }
    HyperVUiHost host = hostOptional.get();
    // A host that carries an error never counts, even when it is fully included. Partial inclusion
    // does not count either.
    return !host.getError().isPresent()
        && selectionModel.isIncluded(new SelectionNode(host.getPath())) == InclusionResult.Yes;
  }

  private Boolean isVmRestorableAndSelected(
      BasicSelectionModel selectionModel,
      HyperVUiVirtualMachine vm) {
    return !vm.getError().isPresent()
        && selectionModel.isIncluded(new SelectionNode(vm.getPath())) == InclusionResult.Yes;
  }

  public BasicSelectionModel getSelectionModel() {
    // Builds a new model from the editor on every call, so it relies on the editor kept by
    // getBackupModel.
    return editor.build();
  }
}
