/*
 * Two kinds of remote tunnel access: STORAGE_PLATFORM or CUSTOM.
 */
package com.jalvelio.dto.remote;

public enum RemoteTunnelAccessType {
  STORAGE_PLATFORM,
  CUSTOM
}
