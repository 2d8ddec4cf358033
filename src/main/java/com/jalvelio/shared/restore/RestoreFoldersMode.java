/*
 * Lists the three folder-restore modes FULL, NONE and MINIMAL as enum constants.
 */
package com.jalvelio.shared.restore;

public enum RestoreFoldersMode {
  FULL,
  NONE,
  MINIMAL
}
