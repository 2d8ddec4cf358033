/*
 * Enumerates the module directories, each with a default Windows path, a log label and a display
 * name; the map of directories in CapitaBaseModuleModel uses these constants as keys.
 */
package com.jalvelio.dto.capita;

/**
 * An enumeration of all the {@link CapitaModule} modules relevant directories.
 */
public enum CapitaDirectoryId {

  /**
   * The constructor takes the default path first, then the log text, then the display name. In
   * Java source the doubled backslash stands for a single backslash character in the path.
   */
  SHARED("C:\\SIMS", "Shared Directory", "shared directory"),
  DMS("C:\\DOCSTORAGE", "Document Management Server", "DMS");

  private final String defaultPath;
  private final String logMsg;
  private final String displayName;

  CapitaDirectoryId(final String defaultPath, final String logMsg, final String displayName) {
    this.defaultPath = defaultPath;
    this.logMsg = logMsg;
    this.displayName = displayName;
  }

  public String getDefaultPath() {
    return defaultPath;
  }

  public String getLogMsg() {
    return logMsg;
  }

  public String getDisplayName() {
    return displayName;
  }
}
