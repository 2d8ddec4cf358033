/*
 * Combines setting the data location with resolving it, for code that changes the directory.
 */
package com.jalvelio.service.locations;

public interface DataLocationIO extends LocationSettingIO {
}
