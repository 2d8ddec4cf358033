/*
 * Immutable set of directories for the data store index. Every path comes from the constructor
 * except the index directory, which is resolved as index under the data directory, so /opt/ds/data
 * gives /opt/ds/data/index. dataDirectory must not be null because resolve is called on it; the
 * other paths are stored unchecked.
 */
package com.jalvelio.service.insight.index;

import java.nio.file.Path;

public class DataStoreIndexConfiguration {
  private final Path configDirectory;
  private final Path dataDirectory;
  private final Path logDirectory;
  private final Path runDirectory;
  private final Path jreDirectory;
  private final Path indexDirectory;

  public DataStoreIndexConfiguration(Path configDirectory, Path dataDirectory, Path logDirectory, Path runDirectory, Path jreDirectory) {
    this.configDirectory = configDirectory;
    this.dataDirectory = dataDirectory;
    this.logDirectory = logDirectory;
    this.runDirectory = runDirectory;
    this.jreDirectory = jreDirectory;
    this.indexDirectory = dataDirectory.resolve("index");
  }

  public Path getConfigDirectory() {
    return configDirectory;
  }

  public Path getDataDirectory() {
    return dataDirectory;
  }

  public Path getJreDirectory() {
    return jreDirectory;
  }

  public Path getRunDirectory() {
    return runDirectory;
  }

  public Path getLogDirectory() {
    return logDirectory;
  }

  public Path getIndexDirectory() {
    return indexDirectory;
  }
}
