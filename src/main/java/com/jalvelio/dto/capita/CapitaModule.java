/*
 * Enumerates the supported modules, each with a JSON key, a log label, the file name of its backup
 * tool and the extension of its backup file. SIMS and FMS use the same tool and extension, while
 * DISCOVER has its own; CapitaModel and CapitaDatabaseRequestServerModel use these constants as
 * map keys and field values.
 */
package com.jalvelio.dto.capita;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * An enumeration of all the supported Capita SIMS modules.
 */
public enum CapitaModule {

  SIMS("sims", "SIMS", "DbAttach.exe", ".bak"),
  FMS("fms", "FMS", "DbAttach.exe", ".bak"),
  DISCOVER("discover", "Discover", "Discover.Backup.Console.exe", ".dbk");

  private final String key;
  private final String logMsg;
  private final String toolName;
  private final String extension;

  CapitaModule(final String key, final String logMsg, final String toolName, final String extension) {
    this.key = key;
    this.logMsg = logMsg;
    this.toolName = toolName;
    this.extension = extension;
  }

  @JsonValue
  public String value() {
    return key;
  }

  public String getLogMsg() {
    return logMsg;
  }

  public String getToolName() {
    return toolName;
  }

  public String getExtension() {
    return extension;
  }
}
