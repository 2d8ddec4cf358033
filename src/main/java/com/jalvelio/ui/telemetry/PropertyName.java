package com.jalvelio.ui.telemetry;

/**
 * Telemetry property keys; getKey returns each one's recorded string, which names the unit where
 * there is one.
 */
public enum PropertyName {
  INITIALISATION("initialisation (ms)"),
  RUNTIME("runtime (s)"),
  REMOTE("remote"),
  VIEW("view"),
  BACKUP_MODE("backup mode"),
  FSB_ENABLED("FSB enabled"),
  ACTION("action"),
  SUCCESS("success");

  private final String key;

  PropertyName(String key) {
    this.key = key;
  }

  public String getKey() {
    return key;
  }
}
