/*
 * Names a LocationPathResolver type for the snapshot disk backup location.
 */
package com.jalvelio.service.locations;

import com.talrotro.locations.LocationPathResolver;

interface SnapshotDiskBackupLocation extends LocationPathResolver {

}
