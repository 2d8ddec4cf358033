/*
 * Discovers Hyper-V virtual machines through the Volume Shadow Copy Service. isRunning and
 * getServers open a client, initialize it for backup in discovery mode for the Hyper-V writer
 * class, and read the writer model. getServers then passes each writer instance's metadata through
 * loadServer and loadComponent, which turn each VM component into a HyperVVirtualMachine keyed by
 * its path. createServersList wraps each server's map into a HyperVServer.
 */
package com.jalvelio.service.hyperv;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.vss.VolumeShadowCopyService;
import com.jalvelio.vss.VssBackupSpec;
import com.jalvelio.vss.VssClient;
import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.vss.model.VssTreeWriterInstanceModel;
import com.jalvelio.vsstypes.VssWriterMetadata;
import com.jalvelio.vsstypes.VssWriterMetadataComponent;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HyperVVssToolkit {
  /**
   * The only writer class this toolkit requests and looks up; getWriterClassIds returns it as a
   * one-element list.
   */
  public static final UUID WRITER_CLASS_ID = UUID.fromString("4f4b6ded-6684-1cd4-dec3-ddf823fd178f");

  private final VolumeShadowCopyService vssService;
  private final HyperVPathSupport pathSupport;

  @Autowired
  public HyperVVssToolkit(VolumeShadowCopyService vssService, HyperVPathSupport pathSupport) {
    this.vssService = vssService;
    this.pathSupport = pathSupport;
  }

  public List<UUID> getWriterClassIds() {
    return Collections.singletonList(WRITER_CLASS_ID);
  }

  public boolean isSupported() {
    return vssService.isSupported();
  }

  public boolean isRunning() {
    // Each call creates a fresh token, and try-with-resources closes the client whether the method
    // returns or throws.
    CancellationToken cancellationToken = new CancellationToken();

    try (VssClient client = vssService.createIssueIgnoringClient()) {
      client.initializeForBackup(cancellationToken, VssBackupSpec.discoverInfo(WRITER_CLASS_ID));
      // Hyper-V counts as running when discovery produced at least one writer for this class.
      return !client.getWriterModel().isEmpty();
    }
  }

  public List<HyperVServer> getServers() {
    CancellationToken cancellationToken = new CancellationToken();

    try (VssClient client = vssService.createIssueIgnoringClient()) {
      client.initializeForBackup(cancellationToken, VssBackupSpec.discoverInfo(WRITER_CLASS_ID));
      return getServers(client.getWriterModel());
    }
  }

  public List<HyperVServer> getServers(VssTreeModel vssTreeModel) {
    // Every writer instance maps to this same server path, so a second instance fails the check
    // below with IllegalStateException instead of overwriting the first. When the writer is
    // absent, the map stays empty and the result is an empty list.
    HyperVServerPath serverPath = pathSupport.getServerPath();
    Map<HyperVServerPath, Map<HyperVVirtualMachinePath, HyperVVirtualMachine>> serversMap = Maps.newHashMap();

    vssTreeModel.findWriterById(WRITER_CLASS_ID).ifPresent(writerModel -> {
      for (VssTreeWriterInstanceModel instanceModel : writerModel.getInstances()) {
        Preconditions.checkState(!serversMap.containsKey(serverPath), "multiple hyper-v writers unsupported");
        serversMap.put(serverPath, loadServer(serverPath, instanceModel.getMetadata()));
      }
    });

    return createServersList(serversMap);
  }

  List<HyperVServer> createServersList(
      Map<HyperVServerPath, Map<HyperVVirtualMachinePath, HyperVVirtualMachine>> serversMap) {
    final List<HyperVServer> servers = Lists.newArrayList();
    for (Map.Entry<HyperVServerPath, Map<HyperVVirtualMachinePath, HyperVVirtualMachine>> serverEntry : serversMap
        .entrySet()) {
      HyperVServerPath serverPath = serverEntry.getKey();
      Map<HyperVVirtualMachinePath, HyperVVirtualMachine> vmsMap = serverEntry.getValue();

      // The host component gets all three optionals empty. The VM list is copied from the map's
      // values, and its order follows the HashMap, so it is not defined.
      HyperVHostComponent hostComponent = new HyperVHostComponent(serverPath.resolveHostComponentPath(),
          Optional.empty(), Optional.empty(), Optional.empty());

      servers.add(new HyperVServer(serverPath, Optional.of(hostComponent),
          Lists.newArrayList(vmsMap.values()), Optional.empty()));
    }
    return servers;
  }

  Map<HyperVVirtualMachinePath, HyperVVirtualMachine> loadServer(HyperVServerPath serverPath,
      VssWriterMetadata writerMetadata) {
    final Map<HyperVVirtualMachinePath, HyperVVirtualMachine> virtualMachinesMap = Maps.newHashMap();

    int componentCount = writerMetadata.getComponentCount();
    for (int componentIndex = 0; componentIndex < componentCount; componentIndex++) {
      VssWriterMetadataComponent component = writerMetadata.getComponent(componentIndex);

      Optional<HyperVVirtualMachine> vm = loadComponent(serverPath, component);
      vm.ifPresent((v) -> {
        // Two components that resolve to an equal path, meaning the same tree path, throw
        // IllegalStateException.
        Preconditions.checkState(!virtualMachinesMap.containsKey(v.getPath()), "hyper-v duplicate component");
        virtualMachinesMap.put(v.getPath(), v);
      });
    }

    return virtualMachinesMap;
  }

  Optional<HyperVVirtualMachine> loadComponent(HyperVServerPath serverPath, VssWriterMetadataComponent component) {
    String id = component.getName();

    // Host components yield no machine; every other component must have a caption, or checkState
    // throws IllegalStateException.
    if (pathSupport.isHostComponentId(id)) {
      return Optional.empty();
    }

    Preconditions.checkState(component.getCaption().isPresent(), "hyper-v component caption required");
    String caption = component.getCaption().get();

    // the caption has the form "<mode>\<vm name>"
    int index = caption.indexOf('\\');
    // Only the first backslash splits the caption: "Online\Web01" gives mode "Online" and name
    // "Web01", and "A\B\C" gives mode "A" and name "B\C". A caption with no backslash yields no
    // machine.
    if (index < 0) {
      return Optional.empty();
    }

    String mode = caption.substring(0, index);
    String name = caption.substring(index + 1);

    // The VM path is built from the component name, not the caption, so the caption's name part
    // does not affect the path.
    HyperVVirtualMachinePath vmPath = serverPath.resolveVirtualMachinePath(id);
    return Optional.of(new HyperVVirtualMachine(vmPath, name, mode, Optional.empty(), Optional.empty(),
        Optional.empty()));
  }
}
