/*
 * Turns Hyper-V transfer objects into the UI tree and reads back their saved selection. For each
 * server it builds a tree path, an optional host entry and one entry per virtual machine, all
 * sharing the given selection state model and image set. Each DTO error enum is mapped onto the
 * matching UI error enum, and any constant not listed becomes UNKNOWN. Once every server is built,
 * the list is sorted by path and each server's machines by name. getBasicSelectionModel separately
 * rebuilds a BasicSelectionModel from the transfer model's selection.
 */
package com.jalvelio.ui.hyperv;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.dto.hyperv.HyperVHostComponent;
import com.jalvelio.dto.hyperv.HyperVServer;
import com.jalvelio.dto.hyperv.HyperVTransferModel;
import com.jalvelio.dto.hyperv.HyperVVirtualMachine;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.SelectionIO;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.ui.vss.VssUiOfflineModeProperty;
import com.google.common.collect.Lists;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class HyperVUiModelIO {

  private final TreePathFactory treePathFactory;
  private final HyperVTreePathUtil treePathUtil;
  private final HyperVUiImages uiImages;

  @Autowired
  HyperVUiModelIO(TreePathFactory treePathFactory, HyperVTreePathUtil treePathUtil,
                  HyperVUiImages uiImages) {
    this.treePathFactory = treePathFactory;
    this.treePathUtil = treePathUtil;
    this.uiImages = uiImages;
  }

  /**
   * Convenience overload for callers without an offline-mode property; it passes null through to
   * each HyperVUiServer.
   */
  List<HyperVUiServer> loadSortedServers(HyperVUiSelectionStateModel stateModel,
                                         List<HyperVServer> servers,
                                         boolean isReadOnly) {
    return loadSortedServers(stateModel, servers, isReadOnly, null);
  }

  List<HyperVUiServer> loadSortedServers(HyperVUiSelectionStateModel stateModel,
                                         Iterable<HyperVServer> servers,
                                         boolean isReadOnly,
                                         VssUiOfflineModeProperty.ToSettable offlineModeProperty) {
    // Servers are collected in input order and sorted once at the end, so the Iterable may arrive
    // in any order.
    List<HyperVUiServer> list = Lists.newArrayList();
    for (HyperVServer server : servers) {
      TreePath path = treePathUtil.getHyperVServerPath(server.getName());
      // A server without a host component gets an empty Optional and therefore no host entry.
      Optional<HyperVUiHost> host = server.getHostComponent()
        .map(h -> this.loadHost(server, h, stateModel));

      List<HyperVUiVirtualMachine> vms = Lists.newArrayList();
      for (HyperVVirtualMachine vm : server.getVirtualMachines()) {
        vms.add(this.loadVirtualMachine(server, vm, stateModel));
      }
      list.add(new HyperVUiServer(path, stateModel, uiImages, host, vms, isReadOnly,
                                  translateServerError(server.getError()),
                                  offlineModeProperty));
    }
    sortServers(list);
    return list;
  }

  /**
   * Sorts servers by their TreePath, then sorts in place the list each server returns from
   * getVirtualMachines by getName; for example, machines named b and a come back as a, b.
   */
  private void sortServers(List<HyperVUiServer> servers) {
    servers.sort(Comparator.comparing(HyperVUiServer::getPath));
    for (HyperVUiServer server : servers) {
      server.getVirtualMachines().sort(Comparator.comparing(HyperVUiVirtualMachine::getName));
    }
  }

  /**
   * Only OFFLINE keeps its meaning; every other server error becomes UNKNOWN, and an absent error
   * stays empty.
   */
  private Optional<HyperVUiServer.Error> translateServerError(Optional<HyperVServer.Error> error) {
    if (error.isPresent()) {
      switch (error.get()) {
        case OFFLINE:
          return Optional.of(HyperVUiServer.Error.OFFLINE);
        default:
          return Optional.of(HyperVUiServer.Error.UNKNOWN);
      }
    }
    return Optional.empty();
  }

  private HyperVUiHost loadHost(HyperVServer server, HyperVHostComponent host,
                                HyperVUiSelectionStateModel stateModel) {
    TreePath path = treePathUtil.getHyperVHostPath(server.getName());
    return new HyperVUiHost(path, stateModel, uiImages, translateHostError(host.getError()));
  }

  /**
   * Unlike the server mapping, host errors keep OFFLINE, BACKUP_FAILED and NOT_RESTORABLE; any
   * other constant leaves the switch and becomes UNKNOWN, so an unlisted DTO value never throws
   * here.
   */
  private Optional<HyperVUiHost.Error> translateHostError(Optional<HyperVHostComponent.Error> error) {
    if (error.isPresent()) {
      switch (error.get()) {
        case OFFLINE:
          return Optional.of(HyperVUiHost.Error.OFFLINE);
        case BACKUP_FAILED:
          return Optional.of(HyperVUiHost.Error.BACKUP_FAILED);
        case NOT_RESTORABLE:
          return Optional.of(HyperVUiHost.Error.NOT_RESTORABLE);
      }
      return Optional.of(HyperVUiHost.Error.UNKNOWN);
    }
    return Optional.empty();
  }

  private HyperVUiVirtualMachine loadVirtualMachine(HyperVServer server,
                                                    HyperVVirtualMachine vm,
                                                    HyperVUiSelectionStateModel stateModel) {
    // The path is keyed by server name and machine id, while the caption is only display text, so
    // two machines with the same caption still get distinct paths.
    TreePath path = treePathUtil.getHyperVVirtualMachinePath(server.getName(), vm.getId());
    return new HyperVUiVirtualMachine(path, vm.getCaption(), vm.getMode(), stateModel, uiImages,
                                      translateVirtualMachineError(vm.getError()));
  }

  /**
   * Same pattern for machines, which keep only OFFLINE and BACKUP_FAILED; any other value turns
   * into UNKNOWN.
   */
  private Optional<HyperVUiVirtualMachine.Error> translateVirtualMachineError(Optional<HyperVVirtualMachine.Error> error) {
    if (error.isPresent()) {
      switch (error.get()) {
        case OFFLINE:
          return Optional.of(HyperVUiVirtualMachine.Error.OFFLINE);
        case BACKUP_FAILED:
          return Optional.of(HyperVUiVirtualMachine.Error.BACKUP_FAILED);
      }
      return Optional.of(HyperVUiVirtualMachine.Error.UNKNOWN);
    }
    return Optional.empty();
  }

  /**
   * Rebuilds the saved selection under the empty root path, passing SelectionIO.load only the User
   * and TertiaryFeature authorities, and returns the model the layered editor builds from them.
   */
  BasicSelectionModel getBasicSelectionModel(HyperVTransferModel transferModel) {
    BasicLayeredSelectionModelEditor editor = new BasicLayeredSelectionModelEditor();
    TreePath emptyPath = treePathFactory.create(new String[0]);
    SelectionIO.load(transferModel.getSelectionModel(), emptyPath, editor,
                     new Authority[]
                       {
                         Authority.User,
                         Authority.TertiaryFeature});
    return editor.build();
  }
}
