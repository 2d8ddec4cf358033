/*
 * Places the agent server address file by asking ConfigPath to resolve the fixed file name. The
 * path is worked out on every call and not cached.
 */
package com.jalvelio.service.insight.index;

import com.jalvelio.common.config.ConfigPath;

import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DataStoreIndexServerAddressLocationImpl implements DataStoreIndexServerAddressLocation {

  private final ConfigPath configPath;

  @Autowired
  public DataStoreIndexServerAddressLocationImpl(ConfigPath configPath) {
    this.configPath = configPath;
  }

  @Override
  public Path getPath() {
    return configPath.resolve(AGENT_SERVER_ADDRESS_FILE);
  }
}
