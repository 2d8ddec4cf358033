/*
 * Names a LocationPathResolver type for the snapshot disk restore location.
 */
package com.jalvelio.service.locations;

import com.talrotro.locations.LocationPathResolver;

interface SnapshotDiskRestoreLocation extends LocationPathResolver {

}
