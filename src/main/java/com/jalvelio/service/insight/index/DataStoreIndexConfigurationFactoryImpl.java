package com.jalvelio.service.insight.index;

import com.jalvelio.common.config.ConfigPath;
import com.jalvelio.shared.startup.AppLocations;

import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The data store agent's folders within the installation: it writes its address to the service's
 * config folder (where DataStoreIndexServerAddressLocation looks for it), keeps its index in the
 * shared program data folder, logs with the service, runs from the "datastore" folder of the
 * installation, and on the service's own runtime.
 */
@Component
public class DataStoreIndexConfigurationFactoryImpl implements DataStoreIndexConfigurationFactory {

  static final String FOLDER = "datastore";

  private final ConfigPath configPath;
  private final AppLocations appLocations;

  @Autowired
  public DataStoreIndexConfigurationFactoryImpl(ConfigPath configPath, AppLocations appLocations) {
    this.configPath = configPath;
    this.appLocations = appLocations;
  }

  @Override
  public DataStoreIndexConfiguration get() {
    // Built afresh on each call, so the locations are read again every time. java.home is the
    // runtime running this service, so the agent uses the same Java.
    return new DataStoreIndexConfiguration(
        configPath.get(),
        appLocations.getSharedProgramDataDir().toPath().resolve(FOLDER),
        appLocations.getLogDir().toPath(),
        appLocations.getInstallDir().toPath().resolve(FOLDER),
        Path.of(System.getProperty("java.home")));
  }
}
