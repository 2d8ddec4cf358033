/*
 * Supplies the DataStoreIndexConfiguration that holds the index's directory layout.
 */
package com.jalvelio.service.insight.index;

public interface DataStoreIndexConfigurationFactory {
  DataStoreIndexConfiguration get();
}
