/*
 * Two-value choice of mirror or storage server, per its name.
 */
package com.jalvelio.dto.stubs;

public enum MostRecentArchiveServer {
  MIRROR_SERVER,
  STORAGE_SERVER
}
