/*
 * Gives the data store agent client as an Optional that may be empty.
 */
package com.jalvelio.service.insight.index;

import java.util.Optional;

public interface DataStoreAgentManager {
  Optional<DataStoreAgentClient> getDataStoreAgentClient();
}
