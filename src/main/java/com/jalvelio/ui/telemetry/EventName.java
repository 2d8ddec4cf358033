package com.jalvelio.ui.telemetry;

/**
 * Telemetry event types, each with the readable name it is reported under, covering the UI
 * lifecycle, user actions and views opened.
 */
public enum EventName {
  UI_USAGE("UI usage"),
  UI_STARTUP("UI startup"),
  UI_STARTUP_FAILED("UI startup failed"),
  UI_SHUTDOWN("UI shutdown"),
  UPDATE("Update check action"),
  ARCHIVE("Archive action"),
  BACKUP("Backup action"),
  RESTORE("Restore action"),
  SIZE("Size action"),
  SCHEDULE("Schedule action"),
  SUMMARY("Summary action"),
  SWAGGER("Swagger action"),
  FSB_TOGGLED("FSB toggled action"),
  PASSWORD_CHALLENGE("Password challenge action"),
  ACCOUNT_WIZARD("Account wizard view"),
  SETUP_WIZARD("Setup wizard view"),
  BACKUP_VIEW("Backup view"),
  RESTORE_VIEW("Restore view"),
  LOG_VIEW("Log view"),
  OPTIONS_OPENED("Options view"),
  ABOUT_OPENED("About view"),
  SNAPSHOT_EXPORT("Snapshot export view"),
  SNAPSHOT_IMPORT("Snapshot import view"),
  MODE_CHANGE("Mode view");

  /**
   * Set per constant and returned by getName; unlike name(), which returns the identifier such as
   * UI_USAGE, it is free text.
   */
  private final String name;

  EventName(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
