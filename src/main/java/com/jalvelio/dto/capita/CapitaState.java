package com.jalvelio.dto.capita;

/**
 * An enumeration of all the supported Capita SIMS discovery states.
 */
public enum CapitaState {

  /**
   * Discovery states for bases, modules, servers, directories and databases.
   */
  DISCOVERED,
  OFFLINE,
  CUSTOM
}
