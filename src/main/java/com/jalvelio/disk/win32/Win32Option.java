/*
 * Plain enum of three option flags, with no fields or methods.
 */
package com.jalvelio.disk.win32;

enum Win32Option {
  SKIP_OFFLINE,
  NETWORK_SERVERS_PARALLEL,
  NETWORK_SHARES_PARALLEL,
}
