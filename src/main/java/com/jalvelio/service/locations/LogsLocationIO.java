/*
 * Logs-specific LocationSettingIO with no members of its own, so the logs store can be injected by
 * its own type.
 */
package com.jalvelio.service.locations;

public interface LogsLocationIO extends LocationSettingIO {
}
