/*
 * Registers the shadow copy beans: on a WindowsCondition match, a snapshot registry, a writer tree
 * model factory, the Win32 copy service built from them and a factory for snapshot services. Under
 * NotWindowsCondition only the DISABLED service is registered. The autowired string resource, file
 * service, object mapper and config path are shared by the bean methods that need them.
 */
package com.jalvelio.service.config;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.config.ConfigPath;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.thread.ThreadControl;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.config.NotWindowsCondition;
import com.jalvelio.config.WindowsCondition;
import com.jalvelio.service.vss.VssFeatureService;
import com.jalvelio.vss.SnapshotServicesFacade;
import com.jalvelio.vss.VolumeShadowCopyService;
import com.jalvelio.vss.model.VssTreeModelFactory;
import com.jalvelio.vss.selection.ComponentPathSupport;
import com.jalvelio.vss.snapshot.VssSnapshotRegistry;
import com.jalvelio.vss.win32.Win32SnapshotServices;
import com.jalvelio.vss.win32.Win32VolumeShadowCopyService;
import com.jalvelio.vss.win32.registry.VssSnapshotRegistryImpl;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

@Configuration
public class VolumeShadowCopyServiceConfig {

  /**
   * Passed to the Win32 copy service and to every snapshot services instance built by the factory
   * below.
   */
  @Autowired
  private StringResource strRes;

  @Autowired
  private FileService fileService;

  @Autowired
  private ObjectMapper om;

  @Autowired
  private ConfigPath configPath;

  @Bean
  @Conditional(WindowsCondition.class)
  public VssSnapshotRegistry vssSnapshotRegistry() {
    // The registry receives the file service, the JSON mapper and the config path.
    return new VssSnapshotRegistryImpl(fileService, om, configPath);
  }

  /**
   * Builds the writer models of the VSS sessions, with component paths on the local tree path
   * style.
   */
  @Bean
  @Conditional(WindowsCondition.class)
  public VssTreeModelFactory vssTreeModelFactory(TreePathFactory treePathFactory) {
    return new VssTreeModelFactory(new ComponentPathSupport(treePathFactory));
  }

  @Bean
  @Conditional(WindowsCondition.class)
  public VolumeShadowCopyService windowsVolumeShadowCopyService(
      final VssFeatureService vssFeatureService,
      final VssTreeModelFactory vssTreeModelFactory,
      final ThreadControl threadControl) {
    // The method reference defers createVssVolumeProvider until the service calls it. Calling
    // vssSnapshotRegistry() inside a @Configuration class goes through the Spring proxy, so the
    // container's single registry bean is used rather than a second one.
    return new Win32VolumeShadowCopyService(vssFeatureService::createVssVolumeProvider,
        vssTreeModelFactory, vssSnapshotRegistry(), threadControl, strRes);
  }

  /**
   * The persistent shadow copies that the clean-up removes once no backup needs them.
   */
  @Bean
  @Conditional(WindowsCondition.class)
  public SnapshotServicesFacade.Factory vssSnapshotServicesFactory() {
    // Each call to the factory builds a new Win32SnapshotServices bound to the issue handler
    // supplied by the caller.
    return issueHandler -> new Win32SnapshotServices(strRes, issueHandler);
  }

  @Bean
  @Conditional(NotWindowsCondition.class)
  public VolumeShadowCopyService disabledVolumeShadowCopyService() {
    // Registered under NotWindowsCondition, this bean supplies the shared DISABLED constant in
    // place of a Win32 service.
    return VolumeShadowCopyService.DISABLED;
  }
}
