/*
 * Names the agent server address file, datastoreagentserver.json, and gives its path.
 */
package com.jalvelio.service.insight.index;

import java.nio.file.Path;

public interface DataStoreIndexServerAddressLocation {
  String AGENT_SERVER_ADDRESS_FILE = "datastoreagentserver.json";
  Path getPath();
}
