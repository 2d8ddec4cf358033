/*
 * Controls the data store agent: reports whether it is enabled and whether it is running, and
 * starts it with a callback named for binding failures.
 */
package com.jalvelio.service.insight.index;

import java.io.IOException;
import java.util.function.Consumer;

public interface DataStoreAgentService {
  boolean isEnabled();
  void startDataStoreAgent(Consumer<String> callMeIfBindingFailed) throws IOException;
  boolean isDataStoreRunning();
}
